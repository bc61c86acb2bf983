/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import java.io.FileOutputStream;
import java.io.IOException;

/** The audio of a synthesis result. */
public final class AudioDataStream {
  private final SpeechSynthesisResult result;

  private AudioDataStream(SpeechSynthesisResult result) {
    this.result = result;
  }

  public static AudioDataStream fromResult(SpeechSynthesisResult result) {
    return new AudioDataStream(result);
  }

  public StreamStatus getStatus() {
    return result.getReason() == ResultReason.SynthesizingAudioCompleted ? StreamStatus.AllData : StreamStatus.Canceled;
  }

  public void close() {
  }

  public void saveToWavFile(String fileName) {
    try (FileOutputStream out = new FileOutputStream(fileName)) {
      out.write(result.getAudioData());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
