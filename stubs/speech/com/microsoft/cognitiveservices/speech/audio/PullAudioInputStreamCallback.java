/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech.audio;

/**
 * Audio pulled by the recogniser: read fills the buffer and returns the bytes read; 0 means the
 * end of the audio, and a negative count means none yet (the recogniser asks again).
 */
public abstract class PullAudioInputStreamCallback {
  public abstract int read(byte[] dataBuffer);

  public abstract void close();
}
