/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public enum CancellationReason {
  Error(1),
  EndOfStream(2),
  CancelledByUser(3);

  private final int value;

  CancellationReason(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
