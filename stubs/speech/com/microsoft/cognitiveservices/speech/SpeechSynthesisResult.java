/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisResult {
  private final ResultReason reason;
  private final byte[] audioData;
  final String errorDetails;

  SpeechSynthesisResult(ResultReason reason, byte[] audioData, String errorDetails) {
    this.reason = reason;
    this.audioData = audioData;
    this.errorDetails = errorDetails;
  }

  public ResultReason getReason() {
    return reason;
  }

  /** The WAV file's bytes. */
  public byte[] getAudioData() {
    return audioData;
  }

  public void close() {
  }
}
