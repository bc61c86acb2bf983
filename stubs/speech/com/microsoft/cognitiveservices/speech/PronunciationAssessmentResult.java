/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import org.json.JSONObject;

/** The scores of a result's NBest[0].PronunciationAssessment. */
public final class PronunciationAssessmentResult {
  private final JSONObject scores;

  private PronunciationAssessmentResult(JSONObject scores) {
    this.scores = scores;
  }

  /** Null when the result was not assessed. */
  public static PronunciationAssessmentResult fromResult(SpeechRecognitionResult result) {
    try {
      JSONObject best = new JSONObject(result.getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult))
          .getJSONArray("NBest").getJSONObject(0);
      JSONObject scores = best.optJSONObject("PronunciationAssessment");
      return scores == null ? null : new PronunciationAssessmentResult(scores);
    } catch (Exception e) {
      return null;
    }
  }

  private Double score(String name) {
    return scores.has(name) ? scores.optDouble(name) : null;
  }

  public Double getAccuracyScore() {
    return score("AccuracyScore");
  }

  public Double getPronunciationScore() {
    return score("PronScore");
  }

  public Double getCompletenessScore() {
    return score("CompletenessScore");
  }

  public Double getFluencyScore() {
    return score("FluencyScore");
  }
}
