/*
 * Stand-in for vivo's unified push alliance API (not served).
 */
package com.vivo.push.ups;

public interface UPSTurnCallback {
  void onResult(CodeResult result);
}
