/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speaks a text as a 16 kHz 16-bit mono WAV: after 100 ms of silence, each word is a 440 Hz tone
 * burst of 50 ms a letter or digit (at least 100 ms) followed by 100 ms of silence. A word is a run
 * of non-space characters, or one CJK character; SSML markup is not spoken.
 */
public final class SpeechSynthesizer {
  private static final int RATE = 16000;
  private static final Pattern WORD =
      Pattern.compile("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]|[^\\s\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]+");

  public final EventHandlerImpl<SpeechSynthesisWordBoundaryEventArgs> WordBoundary = new EventHandlerImpl<>();

  private final SpeechConfig config;

  public SpeechSynthesizer(SpeechConfig speechConfig, AutoDetectSourceLanguageConfig autoDetectSourceLanguageConfig,
      AudioConfig audioConfig) {
    config = speechConfig;
  }

  public SpeechSynthesizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
    config = speechConfig;
  }

  public SpeechSynthesisResult SpeakText(String text) {
    return speak(text, false);
  }

  public SpeechSynthesisResult SpeakSsml(String ssml) {
    return speak(ssml, true);
  }

  public Future<Void> StopSpeakingAsync() {
    return CompletableFuture.completedFuture(null);
  }

  public void close() {
  }

  private SpeechSynthesisResult speak(String input, boolean ssml) {
    if (config.authorizationToken == null || config.authorizationToken.isEmpty() || config.region == null
        || config.region.isEmpty()) {
      return new SpeechSynthesisResult(ResultReason.Canceled, new byte[0],
          "WebSocket upgrade failed: Authentication error (401). Please check subscription information and region name.");
    }
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    silence(pcm, 100);
    for (Segment segment : spoken(input, ssml)) {
      Matcher words = WORD.matcher(segment.text);
      while (words.find()) {
        String word = words.group();
        WordBoundary.fireEvent(this, new SpeechSynthesisWordBoundaryEventArgs(segment.offset + words.start(),
            word.length(), pcm.size() / 2 * 10_000_000L / RATE));
        int letters = (int) word.codePoints().filter(Character::isLetterOrDigit).count();
        tone(pcm, Math.max(100, 50 * letters));
        silence(pcm, 100);
      }
    }
    return new SpeechSynthesisResult(ResultReason.SynthesizingAudioCompleted, wav(pcm.toByteArray()), "");
  }

  /** A piece of spoken text and where it stands in the input. */
  private static final class Segment {
    final String text;
    final int offset;

    Segment(String text, int offset) {
      this.text = text;
      this.offset = offset;
    }
  }

  /** The text between the markup (entities are read as the characters they stand for). */
  private static List<Segment> spoken(String input, boolean ssml) {
    List<Segment> segments = new ArrayList<>();
    if (!ssml) {
      segments.add(new Segment(input, 0));
      return segments;
    }
    Matcher text = Pattern.compile(">([^<]+)<").matcher(input);
    while (text.find()) {
      segments.add(new Segment(text.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
          .replace("&apos;", "'").replace("&amp;", "&"), text.start(1)));
    }
    return segments;
  }

  private static void tone(ByteArrayOutputStream pcm, int ms) {
    int samples = RATE * ms / 1000;
    for (int i = 0; i < samples; i++) {
      short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
      pcm.write(sample & 0xff);
      pcm.write((sample >> 8) & 0xff);
    }
  }

  private static void silence(ByteArrayOutputStream pcm, int ms) {
    pcm.write(new byte[RATE * ms / 1000 * 2], 0, RATE * ms / 1000 * 2);
  }

  private static byte[] wav(byte[] pcm) {
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes()).put("fmt ".getBytes())
        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
        .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
    byte[] out = new byte[44 + pcm.length];
    System.arraycopy(header.array(), 0, out, 0, 44);
    System.arraycopy(pcm, 0, out, 44, pcm.length);
    return out;
  }
}
