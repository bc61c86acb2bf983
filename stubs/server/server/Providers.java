/*
 * Stand-in for the providers behind the product's server (cloud services, not reachable here),
 * computed from their input: translation word by word from a small glossary (glossary.tsv; words
 * it lacks are kept), transliteration to Latin with ICU, detection by Unicode script and glossary,
 * text to speech and speech to text as the speech stand-in synthesises and recognises.
 */
package server;

import com.ibm.icu.text.Transliterator;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class Providers {
  /** Per language, word to English, and English to word. */
  private final Map<String, Map<String, String>> toEnglish = new HashMap<>();
  private final Map<String, Map<String, String>> fromEnglish = new HashMap<>();
  private final Transliterator latin = Transliterator.getInstance("Any-Latin; Latin-ASCII");

  Providers() throws IOException {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        Providers.class.getResourceAsStream("/glossary.tsv"), StandardCharsets.UTF_8))) {
      String[] languages = in.readLine().split("\t");
      for (String line; (line = in.readLine()) != null; ) {
        String[] words = line.split("\t");
        for (int i = 0; i < languages.length; i++) {
          toEnglish.computeIfAbsent(languages[i], k -> new HashMap<>()).put(words[i], words[0]);
          fromEnglish.computeIfAbsent(languages[i], k -> new HashMap<>()).put(words[0], words[i]);
        }
      }
    }
  }

  /** ja, ko, zh-CN, ru, ar, th by script; for Latin text the glossary language with most words, else en. */
  String detect(String text) {
    int[] points = text.codePoints().toArray();
    for (int c : points) {
      Character.UnicodeScript script = Character.UnicodeScript.of(c);
      if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) {
        return "ja";
      }
    }
    for (int c : points) {
      switch (Character.UnicodeScript.of(c)) {
        case HANGUL: return "ko";
        case HAN: return "zh-CN";
        case CYRILLIC: return "ru";
        case ARABIC: return "ar";
        case THAI: return "th";
        default: break;
      }
    }
    String best = "en";
    int bestCount = 0;
    for (Map.Entry<String, Map<String, String>> language : toEnglish.entrySet()) {
      int count = 0;
      for (String word : words(text)) {
        if (language.getValue().containsKey(word)) {
          count++;
        }
      }
      if (count > bestCount) {
        best = language.getKey();
        bestCount = count;
      }
    }
    return best;
  }

  private static List<String> words(String text) {
    List<String> words = new ArrayList<>();
    for (String word : text.toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}、。！？]+")) {
      if (!word.isEmpty()) {
        words.add(word);
      }
    }
    return words;
  }

  /** Each glossary word (through English) in the target language; others kept. */
  String translate(String text, String source, String target) {
    Map<String, String> in = toEnglish.getOrDefault(source, Map.of());
    Map<String, String> out = fromEnglish.getOrDefault(target, Map.of());
    boolean spaced = !target.equals("ja") && !target.equals("zh-CN");
    StringBuilder result = new StringBuilder();
    for (String word : words(text)) {
      String english = in.getOrDefault(word, word);
      if (result.length() > 0 && spaced) {
        result.append(' ');
      }
      result.append(out.getOrDefault(english, word));
    }
    return result.toString();
  }

  String transliterate(String text) {
    return latin.transliterate(text);
  }

  private static SpeechConfig speechConfig() {
    return SpeechConfig.fromAuthorizationToken("server", "loopback");
  }

  /** The WAV of the text. */
  byte[] speak(String text) {
    return new SpeechSynthesizer(speechConfig(), null).SpeakText(text).getAudioData();
  }

  /** The recognised words of a WAV (taken to 16 kHz mono first), utterances joined by spaces. */
  String recognize(byte[] wav) throws Exception {
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    int channels = header.getShort(22);
    int rate = header.getInt(24);
    byte[] pcm = toMono16k(wav, 44, channels, rate);
    PushAudioInputStream stream = PushAudioInputStream.create();
    SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig(), AudioConfig.fromStreamInput(stream));
    List<String> texts = new ArrayList<>();
    Object done = new Object();
    boolean[] stopped = {false};
    recognizer.recognized.addEventListener((s, e) -> {
      if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
        texts.add(e.getResult().getText());
      }
    });
    recognizer.sessionStopped.addEventListener((s, e) -> {
      synchronized (done) {
        stopped[0] = true;
        done.notifyAll();
      }
    });
    recognizer.startContinuousRecognitionAsync().get();
    stream.write(pcm);
    stream.close();
    synchronized (done) {
      long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
      while (!stopped[0] && System.currentTimeMillis() < end) {
        done.wait(100);
      }
    }
    return String.join(" ", texts);
  }

  private static byte[] toMono16k(byte[] wav, int offset, int channels, int rate) {
    int frames = (wav.length - offset) / (2 * channels);
    int outFrames = (int) ((long) frames * 16000 / rate);
    byte[] out = new byte[outFrames * 2];
    for (int i = 0; i < outFrames; i++) {
      int frame = (int) ((long) i * rate / 16000);
      int sum = 0;
      for (int c = 0; c < channels; c++) {
        int at = offset + (frame * channels + c) * 2;
        sum += (short) ((wav[at] & 0xff) | (wav[at + 1] << 8));
      }
      short sample = (short) (sum / channels);
      out[2 * i] = (byte) sample;
      out[2 * i + 1] = (byte) (sample >> 8);
    }
    return out;
  }
}
