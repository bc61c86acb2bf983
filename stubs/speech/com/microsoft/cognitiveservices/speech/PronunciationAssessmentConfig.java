/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** What to assess: the reference text (empty: unscripted), granularity, miscue and prosody. */
public final class PronunciationAssessmentConfig {
  String referenceText = "";
  PronunciationAssessmentGradingSystem gradingSystem = PronunciationAssessmentGradingSystem.FivePoint;
  PronunciationAssessmentGranularity granularity = PronunciationAssessmentGranularity.Phoneme;
  boolean enableMiscue;
  boolean prosody;
  private String phonemeAlphabet = "SAPI";

  public PronunciationAssessmentConfig(String referenceText, PronunciationAssessmentGradingSystem gradingSystem,
      PronunciationAssessmentGranularity granularity, boolean enableMiscue) {
    this.referenceText = referenceText == null ? "" : referenceText;
    this.gradingSystem = gradingSystem;
    this.granularity = granularity;
    this.enableMiscue = enableMiscue;
  }

  private PronunciationAssessmentConfig() {
  }

  /** Keys as the service takes them, in any letter case: ReferenceText, GradingSystem, Granularity, EnableMiscue, EnableProsodyAssessment, PhonemeAlphabet. */
  public static PronunciationAssessmentConfig fromJson(String json) {
    PronunciationAssessmentConfig config = new PronunciationAssessmentConfig();
    try {
      JSONObject object = new JSONObject(json);
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        String value = object.optString(key);
        switch (key.toLowerCase()) {
          case "referencetext": config.referenceText = value; break;
          case "gradingsystem": config.gradingSystem = PronunciationAssessmentGradingSystem.valueOf(value); break;
          case "granularity": config.granularity = PronunciationAssessmentGranularity.valueOf(value); break;
          case "enablemiscue": config.enableMiscue = Boolean.parseBoolean(value); break;
          case "enableprosodyassessment": config.prosody = Boolean.parseBoolean(value); break;
          case "phonemealphabet": config.phonemeAlphabet = value; break;
          default: break;
        }
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return config;
  }

  public void setPhonemeAlphabet(String phonemeAlphabet) {
    this.phonemeAlphabet = phonemeAlphabet;
  }

  public void enableProsodyAssessment() {
    prosody = true;
  }

  public String toJson() {
    try {
      return new JSONObject().put("referenceText", referenceText).put("gradingSystem", gradingSystem.name())
          .put("granularity", granularity.name()).put("enableMiscue", enableMiscue)
          .put("enableProsodyAssessment", prosody).put("phonemeAlphabet", phonemeAlphabet).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Stores this object itself in the recognizer, so a setter such as setPhonemeAlphabet or
   * enableProsodyAssessment called after applyTo also changes the applied config; the SDK instead
   * copies the settings into the recognizer when applyTo runs, so later changes there need another
   * applyTo.
   */
  public void applyTo(SpeechRecognizer recognizer) {
    recognizer.assessment = this;
  }
}
