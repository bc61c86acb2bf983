/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import java.util.List;

/** The languages a synthesiser or recogniser may pick from; the stand-in speaks one tone for all. */
public final class AutoDetectSourceLanguageConfig {
  private AutoDetectSourceLanguageConfig() {
  }

  public static AutoDetectSourceLanguageConfig fromOpenRange() {
    return new AutoDetectSourceLanguageConfig();
  }

  public static AutoDetectSourceLanguageConfig fromLanguages(List<String> languages) {
    return new AutoDetectSourceLanguageConfig();
  }
}
