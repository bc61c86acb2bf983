package recognition;

/**
 * One final recognition segment: the result reason's name, the text and the audio file's path.
 */
public interface RecognitionCallback {
  void onRecognized(String reason, String text, String audioPath);
}
