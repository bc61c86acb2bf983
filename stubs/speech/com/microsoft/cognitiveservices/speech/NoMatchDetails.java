/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public final class NoMatchDetails {
  private final NoMatchReason reason;

  private NoMatchDetails(NoMatchReason reason) {
    this.reason = reason;
  }

  public static NoMatchDetails fromResult(SpeechRecognitionResult result) {
    return new NoMatchDetails(result.noMatchReason == null ? NoMatchReason.NotRecognized : result.noMatchReason);
  }

  public NoMatchReason getReason() {
    return reason;
  }

  @Override
  public String toString() {
    return "NoMatchReason:" + reason;
  }
}
