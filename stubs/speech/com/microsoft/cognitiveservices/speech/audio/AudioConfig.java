/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech.audio;

/** Where a recogniser's audio comes from: a pull callback or a push stream. */
public final class AudioConfig {
  private final PullAudioInputStreamCallback callback;
  private final AudioInputStream stream;

  private AudioConfig(PullAudioInputStreamCallback callback, AudioInputStream stream) {
    this.callback = callback;
    this.stream = stream;
  }

  public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
    return new AudioConfig(callback, null);
  }

  public static AudioConfig fromStreamInput(AudioInputStream stream) {
    return new AudioConfig(null, stream);
  }

  /** Reads the next bytes: 0 at the end of the audio, negative when none are there yet. */
  public int read(byte[] dataBuffer) {
    return callback != null ? callback.read(dataBuffer) : stream.read(dataBuffer);
  }

  /** Whether audio written to a push stream is still unread; a stop reads it first. */
  public boolean pending() {
    return stream != null && stream.pending();
  }

  /** A pull callback is closed with its config. */
  public void close() {
    if (callback != null) {
      callback.close();
    }
  }
}
