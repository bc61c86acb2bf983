/*
 * A speech task keeps the language and audio stream it was built with. Subclasses take the format,
 * a file and STS credentials through the setters, and request() then runs the recognition.
 */
package com.draretra.lib.lua.speech;

import com.draretra.lib.lua.entity.TranslateResponse;

import java.io.File;
import java.io.InputStream;

/**
 * A speech-to-text task on one audio stream in one language.
 */
public abstract class ISTask {
  protected final String language;
  protected final InputStream voiceStream;

  /**
   * SpeechRequest finds subclasses by exactly this (String, InputStream) constructor signature.
   */
  public ISTask(String language, InputStream voiceStream) {
    this.language = language;
    this.voiceStream = voiceStream;
  }

  public abstract TranslateResponse request();

  public abstract void setParam(int channel, int sampleRate);

  public abstract void setFile(File file);

  public abstract void stsToken(IStsCallback callback);
}
