/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public final class SpeechRecognitionCanceledEventArgs extends SpeechRecognitionEventArgs {
  SpeechRecognitionCanceledEventArgs(String sessionId, SpeechRecognitionResult result) {
    super(sessionId, result);
  }

  public CancellationReason getReason() {
    return getResult().cancellationReason;
  }

  public CancellationErrorCode getErrorCode() {
    return getResult().errorCode;
  }

  public String getErrorDetails() {
    return getResult().errorDetails;
  }
}
