/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

public class SpeechRecognitionEventArgs extends RecognitionEventArgs {
  private final SpeechRecognitionResult result;

  SpeechRecognitionEventArgs(String sessionId, SpeechRecognitionResult result) {
    super(sessionId, result.getOffset().longValue());
    this.result = result;
  }

  public SpeechRecognitionResult getResult() {
    return result;
  }
}
