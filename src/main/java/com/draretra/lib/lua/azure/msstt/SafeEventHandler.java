package com.draretra.lib.lua.azure.msstt;

import com.microsoft.cognitiveservices.speech.util.EventHandler;

/**
 * A speech event handler whose exceptions go to onError instead of the SDK's thread.
 */
public abstract class SafeEventHandler<T> implements EventHandler<T> {
  public abstract void onHandlerEvent(Object sender, T e);

  public abstract void onError(Exception e);

  @Override
  public void onEvent(Object sender, T e) {
    try {
      onHandlerEvent(sender, e);
    } catch (Exception exception) {
      onError(exception);
    }
  }
}
