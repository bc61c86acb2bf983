/*
 * Stand-in for vivo's unified push alliance API (not served): the code and token of a
 * registration.
 */
package com.vivo.push.ups;

public class TokenResult {
  private final int returnCode;
  private final String token;

  public TokenResult(int returnCode, String token) {
    this.returnCode = returnCode;
    this.token = token;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public String getToken() {
    return token;
  }
}
