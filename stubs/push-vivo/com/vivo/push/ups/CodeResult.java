/*
 * Stand-in for vivo's unified push alliance API (not served): the code of a call; 0 is success.
 */
package com.vivo.push.ups;

public class CodeResult {
  private final int returnCode;

  public CodeResult(int returnCode) {
    this.returnCode = returnCode;
  }

  public int getReturnCode() {
    return returnCode;
  }
}
