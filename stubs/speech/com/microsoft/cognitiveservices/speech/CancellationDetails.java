/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public final class CancellationDetails {
  private final CancellationReason reason;
  private final CancellationErrorCode errorCode;
  private final String errorDetails;

  private CancellationDetails(SpeechRecognitionResult result) {
    reason = result.cancellationReason;
    errorCode = result.errorCode;
    errorDetails = result.errorDetails;
  }

  public static CancellationDetails fromResult(SpeechRecognitionResult result) {
    return new CancellationDetails(result);
  }

  public CancellationReason getReason() {
    return reason;
  }

  public CancellationErrorCode getErrorCode() {
    return errorCode;
  }

  public String getErrorDetails() {
    return errorDetails;
  }

  @Override
  public String toString() {
    return "CancellationReason:" + reason + " ErrorCode: " + errorCode + " ErrorDetails:" + errorDetails;
  }
}
