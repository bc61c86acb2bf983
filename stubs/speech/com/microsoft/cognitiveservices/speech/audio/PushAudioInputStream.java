/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Audio written by the application; close() ends it. */
public final class PushAudioInputStream extends AudioInputStream {
  private static final byte[] END = new byte[0];

  private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
  private byte[] current = new byte[0];
  private int position;
  private boolean ended;

  public static PushAudioInputStream create() {
    return new PushAudioInputStream();
  }

  public static PushAudioInputStream create(AudioStreamFormat format) {
    return new PushAudioInputStream();
  }

  public void write(byte[] dataBuffer) {
    if (dataBuffer.length > 0) {
      chunks.add(dataBuffer.clone());
    }
  }

  public void close() {
    chunks.add(END);
  }

  /** Reads what was written; -1 when nothing came within 20 ms, 0 once closed. */
  @Override
  int read(byte[] dataBuffer) {
    try {
      while (position == current.length) {
        if (ended) {
          return 0;
        }
        byte[] next = chunks.poll(20, TimeUnit.MILLISECONDS);
        if (next == null) {
          return -1;
        }
        current = next;
        position = 0;
        if (current == END) {
          ended = true;
          return 0;
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return 0;
    }
    int count = Math.min(dataBuffer.length, current.length - position);
    System.arraycopy(current, position, dataBuffer, 0, count);
    position += count;
    return count;
  }

  @Override
  boolean pending() {
    return position < current.length || (chunks.peek() != null && chunks.peek() != END);
  }
}
