/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public enum NoMatchReason {
  NotRecognized(1),
  InitialSilenceTimeout(2),
  InitialBabbleTimeout(3),
  KeywordNotRecognized(4);

  private final int value;

  NoMatchReason(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
