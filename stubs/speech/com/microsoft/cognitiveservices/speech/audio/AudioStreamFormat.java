/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech.audio;

/** The PCM format of an audio stream; the recogniser reads 16 kHz 16-bit mono. */
public final class AudioStreamFormat {
  final long samplesPerSecond;
  final short bitsPerSample;
  final short channels;

  private AudioStreamFormat(long samplesPerSecond, short bitsPerSample, short channels) {
    this.samplesPerSecond = samplesPerSecond;
    this.bitsPerSample = bitsPerSample;
    this.channels = channels;
  }

  public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
    return new AudioStreamFormat(samplesPerSecond, bitsPerSample, channels);
  }
}
