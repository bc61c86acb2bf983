/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

/**
 * A service connection: its authorization token and region, recognition language and settings,
 * and the synthesis voice.
 */
public final class SpeechConfig {
  final PropertyCollection properties = new PropertyCollection();
  String authorizationToken;
  final String region;
  private String speechRecognitionLanguage = "en-US";
  private String speechSynthesisVoiceName;
  private String speechSynthesisLanguage;
  private OutputFormat outputFormat = OutputFormat.Simple;

  private SpeechConfig(String authorizationToken, String region) {
    this.authorizationToken = authorizationToken;
    this.region = region;
  }

  public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
    return new SpeechConfig(authorizationToken, region);
  }

  public void setSpeechRecognitionLanguage(String language) {
    speechRecognitionLanguage = language;
  }

  public String getSpeechRecognitionLanguage() {
    return speechRecognitionLanguage;
  }

  public void setSpeechSynthesisVoiceName(String voiceName) {
    speechSynthesisVoiceName = voiceName;
  }

  public String getSpeechSynthesisVoiceName() {
    return speechSynthesisVoiceName;
  }

  public void setSpeechSynthesisLanguage(String language) {
    speechSynthesisLanguage = language;
  }

  public String getSpeechSynthesisLanguage() {
    return speechSynthesisLanguage;
  }

  /** Results carry the detailed JSON whatever the format. */
  public void setOutputFormat(OutputFormat format) {
    outputFormat = format;
  }

  public OutputFormat getOutputFormat() {
    return outputFormat;
  }

  public void setProperty(PropertyId id, String value) {
    properties.setProperty(id, value);
  }

  /** Word timings are always in the detailed JSON. */
  public void requestWordLevelTimestamps() {
  }

  /** The stand-in writes no profanity. */
  public void setProfanity(ProfanityOption profanity) {
  }

  /** Punctuation is not spoken here, so dictation changes nothing. */
  public void enableDictation() {
  }

  public void close() {
  }
}
