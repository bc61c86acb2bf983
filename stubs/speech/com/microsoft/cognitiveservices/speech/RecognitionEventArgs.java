/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import java.math.BigInteger;

public class RecognitionEventArgs extends SessionEventArgs {
  private final BigInteger offset;

  RecognitionEventArgs(String sessionId, long offsetTicks) {
    super(sessionId);
    this.offset = BigInteger.valueOf(offsetTicks);
  }

  public BigInteger getOffset() {
    return offset;
  }
}
