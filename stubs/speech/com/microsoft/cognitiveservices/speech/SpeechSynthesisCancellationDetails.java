/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public final class SpeechSynthesisCancellationDetails {
  private final String errorDetails;

  private SpeechSynthesisCancellationDetails(String errorDetails) {
    this.errorDetails = errorDetails;
  }

  public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
    return new SpeechSynthesisCancellationDetails(result.errorDetails);
  }

  @Override
  public String toString() {
    return "CancellationReason:Error ErrorCode: AuthenticationFailure ErrorDetails:" + errorDetails;
  }
}
