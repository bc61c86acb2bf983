/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech.util;

import java.util.concurrent.CopyOnWriteArrayList;

/** An event: its listeners are called in the order they were added. */
public final class EventHandlerImpl<T> {
  private final CopyOnWriteArrayList<EventHandler<T>> listeners = new CopyOnWriteArrayList<>();

  public void addEventListener(EventHandler<T> listener) {
    listeners.add(listener);
  }

  public void removeEventListener(EventHandler<T> listener) {
    listeners.remove(listener);
  }

  public void fireEvent(Object sender, T e) {
    for (EventHandler<T> listener : listeners) {
      listener.onEvent(sender, e);
    }
  }
}
