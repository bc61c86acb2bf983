/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech.audio;

/** Audio that the application gives to the recogniser. */
public abstract class AudioInputStream {
  public static PushAudioInputStream createPushStream() {
    return PushAudioInputStream.create();
  }

  /** Reads like a PullAudioInputStreamCallback. */
  abstract int read(byte[] dataBuffer);

  /** Whether written audio is still unread. */
  abstract boolean pending();
}
