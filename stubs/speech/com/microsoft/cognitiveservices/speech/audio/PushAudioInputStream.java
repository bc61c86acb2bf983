/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.LinkedBlockingQueue;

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

  @Override
  int read(byte[] dataBuffer) {
    try {
      while (position == current.length) {
        if (ended) {
          return 0;
        }
        current = chunks.take();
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
}
