/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import org.json.JSONException;
import org.json.JSONObject;

/** A recogniser's connection; a speech.context phraseDetection with enrichment.pronunciationAssessment applies that assessment. */
public final class Connection {
  private final SpeechRecognizer recognizer;

  private Connection(SpeechRecognizer recognizer) {
    this.recognizer = recognizer;
  }

  public static Connection fromRecognizer(SpeechRecognizer recognizer) {
    return new Connection(recognizer);
  }

  public void setMessageProperty(String path, String propertyName, String propertyValue) {
    if (!"speech.context".equals(path) || !"phraseDetection".equals(propertyName)) {
      return;
    }
    try {
      JSONObject assessment = new JSONObject(propertyValue).optJSONObject("enrichment");
      assessment = assessment == null ? null : assessment.optJSONObject("pronunciationAssessment");
      if (assessment != null) {
        PronunciationAssessmentConfig.fromJson(assessment.toString()).applyTo(recognizer);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
