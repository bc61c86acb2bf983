/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import java.math.BigInteger;

/** One result: its text, reason, offset and duration (100 ns ticks) and the service's JSON. */
public final class SpeechRecognitionResult {
  private final String resultId;
  private final ResultReason reason;
  private final String text;
  private final long offsetTicks;
  private final long durationTicks;
  private final PropertyCollection properties = new PropertyCollection();
  NoMatchReason noMatchReason;
  CancellationReason cancellationReason;
  CancellationErrorCode errorCode = CancellationErrorCode.NoError;
  String errorDetails = "";

  SpeechRecognitionResult(String resultId, ResultReason reason, String text, long offsetTicks, long durationTicks,
      String json) {
    this.resultId = resultId;
    this.reason = reason;
    this.text = text;
    this.offsetTicks = offsetTicks;
    this.durationTicks = durationTicks;
    properties.setProperty(PropertyId.SpeechServiceResponse_JsonResult, json);
  }

  public String getResultId() {
    return resultId;
  }

  public ResultReason getReason() {
    return reason;
  }

  public String getText() {
    return text;
  }

  public BigInteger getOffset() {
    return BigInteger.valueOf(offsetTicks);
  }

  public BigInteger getDuration() {
    return BigInteger.valueOf(durationTicks);
  }

  public PropertyCollection getProperties() {
    return properties;
  }

  public void close() {
  }

  @Override
  public String toString() {
    return "ResultId:" + resultId + " Reason:" + reason + " Recognized text:<" + text + ">.";
  }
}
