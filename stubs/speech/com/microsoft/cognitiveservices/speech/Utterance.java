/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The words heard in one utterance, and the service's detailed JSON for them. */
final class Utterance {
  static final long TICKS_PER_FRAME = 200_000; // 20 ms in 100 ns ticks

  /** A voiced run of frames [start, end), its mean energy and the text it was given. */
  static final class Word {
    final int start;
    int end;
    double energy;
    String text;
    /** Whether the text is the reference word heard here. */
    boolean reference;
    String errorType = "None";

    Word(int start) {
      this.start = start;
    }

    long offsetTicks() {
      return start * TICKS_PER_FRAME;
    }

    long durationTicks() {
      return (end - start) * TICKS_PER_FRAME;
    }
  }

  final List<Word> words = new ArrayList<>();
  /** Reference words this utterance did not hear, listed as omissions. */
  final List<String> omitted = new ArrayList<>();
  int voicedFrames;
  /** Reference words not yet heard when this utterance began. */
  int referenceLeft;

  int startFrame() {
    return words.get(0).start;
  }

  int endFrame() {
    return words.get(words.size() - 1).end;
  }

  /** "la" for each started 100 ms of a word heard without a reference word. */
  static String la(Word word) {
    return "la".repeat(Math.max(1, ((word.end - word.start) * 20 + 99) / 100));
  }

  String text() {
    StringBuilder text = new StringBuilder();
    for (Word word : words) {
      text.append(text.length() == 0 ? "" : " ").append(word.text);
    }
    return text.toString();
  }

  /** How the word's length fits its text: 50 ms a letter is a perfect fit. */
  static double accuracy(Word word) {
    int letters = (int) word.text.codePoints().filter(Character::isLetterOrDigit).count();
    double expected = Math.max(1, letters) * 50.0;
    double actual = (word.end - word.start) * 20.0;
    return round(100 * Math.min(expected, actual) / Math.max(expected, actual));
  }

  static double round(double value) {
    return Math.round(value * 10) / 10.0;
  }

  String json(String id, PronunciationAssessmentConfig assessment) throws JSONException {
    String text = text();
    JSONObject best = new JSONObject().put("Confidence", 0.9).put("Lexical", text).put("ITN", text)
        .put("MaskedITN", text).put("Display", text);
    JSONArray wordsJson = new JSONArray();
    double accuracySum = 0;
    double energySum = 0;
    int referenceHeard = 0;
    for (Word word : words) {
      double accuracy = accuracy(word);
      accuracySum += accuracy;
      energySum += word.energy;
      if (word.reference) {
        referenceHeard++;
      }
      JSONObject wordJson = new JSONObject().put("Word", word.text).put("Offset", word.offsetTicks())
          .put("Duration", word.durationTicks());
      if (assessment != null) {
        wordJson.put("PronunciationAssessment", new JSONObject().put("AccuracyScore", accuracy)
            .put("ErrorType", word.errorType));
        if (assessment.granularity == PronunciationAssessmentGranularity.Phoneme) {
          wordJson.put("Phonemes", phonemes(word, accuracy));
        }
      }
      wordsJson.put(wordJson);
    }
    for (String word : omitted) {
      wordsJson.put(new JSONObject().put("Word", word).put("Offset", 0).put("Duration", 0)
          .put("PronunciationAssessment", new JSONObject().put("AccuracyScore", 0).put("ErrorType", "Omission")));
    }
    best.put("Words", wordsJson);
    if (assessment != null) {
      double accuracy = round(accuracySum / words.size());
      double fluency = round(100.0 * voicedFrames / (endFrame() - startFrame()));
      double completeness = referenceLeft == 0 ? 100
          : round(100.0 * referenceHeard / referenceLeft);
      JSONObject scores = new JSONObject().put("AccuracyScore", accuracy).put("FluencyScore", fluency)
          .put("CompletenessScore", completeness);
      double sum = accuracy + fluency + completeness;
      int count = 3;
      if (assessment.prosody) {
        double mean = energySum / words.size();
        double variance = 0;
        for (Word word : words) {
          variance += (word.energy - mean) * (word.energy - mean) / words.size();
        }
        double prosody = round(Math.max(0, 100 - 100 * Math.sqrt(variance) / mean));
        scores.put("ProsodyScore", prosody);
        sum += prosody;
        count++;
      }
      best.put("PronunciationAssessment", scores.put("PronScore", round(sum / count)));
    }
    long offset = startFrame() * TICKS_PER_FRAME;
    return new JSONObject().put("Id", id).put("RecognitionStatus", "Success").put("Offset", offset)
        .put("Duration", endFrame() * TICKS_PER_FRAME - offset).put("DisplayText", text)
        .put("NBest", new JSONArray().put(best)).toString();
  }

  /** Each letter of the word is a phoneme, sharing the word's time evenly. */
  private static JSONArray phonemes(Word word, double accuracy) throws JSONException {
    JSONArray phonemes = new JSONArray();
    int[] letters = word.text.codePoints().filter(Character::isLetterOrDigit).toArray();
    for (int i = 0; i < letters.length; i++) {
      long offset = word.offsetTicks() + word.durationTicks() * i / letters.length;
      long end = word.offsetTicks() + word.durationTicks() * (i + 1) / letters.length;
      phonemes.put(new JSONObject().put("Phoneme", new String(letters, i, 1)).put("Offset", offset)
          .put("Duration", end - offset).put("PronunciationAssessment", new JSONObject().put("AccuracyScore", accuracy)));
    }
    return phonemes;
  }
}
