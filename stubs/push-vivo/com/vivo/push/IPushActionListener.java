/*
 * Stand-in for vivo push (a cloud service, not served): the state of a push switch; 0 is success.
 */
package com.vivo.push;

public interface IPushActionListener {
  void onStateChanged(int state);
}
