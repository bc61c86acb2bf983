/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

/** A spoken word: where it stands in the given text and where it starts in the audio (100 ns ticks). */
public final class SpeechSynthesisWordBoundaryEventArgs {
  private final long textOffset;
  private final long wordLength;
  private final long audioOffset;

  SpeechSynthesisWordBoundaryEventArgs(long textOffset, long wordLength, long audioOffset) {
    this.textOffset = textOffset;
    this.wordLength = wordLength;
    this.audioOffset = audioOffset;
  }

  public long getTextOffset() {
    return textOffset;
  }

  public long getWordLength() {
    return wordLength;
  }

  public long getAudioOffset() {
    return audioOffset;
  }
}
