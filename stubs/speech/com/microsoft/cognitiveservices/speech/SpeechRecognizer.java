/*
 * Stand-in for the Azure speech SDK and its cloud service (not reachable here): see
 * stubs/speech/README.md for what it computes.
 */
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Recognises 16 kHz 16-bit mono PCM: 20 ms frames whose RMS is above 1000 are voiced, a word is a
 * run of at least two voiced frames, an utterance ends after the segmentation silence.
 */
public final class SpeechRecognizer {
  static final int FRAME_BYTES = 640;
  static final double VOICED_RMS = 1000;
  static final int MIN_WORD_FRAMES = 2;

  public final EventHandlerImpl<SessionEventArgs> sessionStarted = new EventHandlerImpl<>();
  public final EventHandlerImpl<SessionEventArgs> sessionStopped = new EventHandlerImpl<>();
  public final EventHandlerImpl<RecognitionEventArgs> speechStartDetected = new EventHandlerImpl<>();
  public final EventHandlerImpl<RecognitionEventArgs> speechEndDetected = new EventHandlerImpl<>();
  public final EventHandlerImpl<SpeechRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
  public final EventHandlerImpl<SpeechRecognitionEventArgs> recognized = new EventHandlerImpl<>();
  public final EventHandlerImpl<SpeechRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();

  private final SpeechConfig config;
  private final AudioConfig audio;
  PronunciationAssessmentConfig assessment;
  private Thread worker;
  private volatile boolean stopRequested;
  private int frame;
  private int referenceUsed;

  public SpeechRecognizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
    config = speechConfig;
    audio = audioConfig;
  }

  /** Recognises in one of the languages; the stand-in's text is the same for all. */
  public SpeechRecognizer(SpeechConfig speechConfig, AutoDetectSourceLanguageConfig languages, AudioConfig audioConfig) {
    this(speechConfig, audioConfig);
  }

  public void setAuthorizationToken(String token) {
    config.authorizationToken = token;
  }

  public Future<SpeechRecognitionResult> recognizeOnceAsync() {
    CompletableFuture<SpeechRecognitionResult> first = new CompletableFuture<>();
    start(first);
    return first;
  }

  public Future<Void> startContinuousRecognitionAsync() {
    start(null);
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Ends reading (audio already written to a push stream is read first); the future completes
   * once the session has stopped.
   */
  public synchronized Future<Void> stopContinuousRecognitionAsync() {
    Thread running = worker;
    if (running == null) {
      return CompletableFuture.completedFuture(null);
    }
    stopRequested = true;
    return CompletableFuture.runAsync(() -> {
      try {
        running.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
  }

  public void close() {
    stopContinuousRecognitionAsync();
  }

  private synchronized void start(CompletableFuture<SpeechRecognitionResult> once) {
    if (worker != null) {
      if (once != null) {
        once.completeExceptionally(new IllegalStateException("recognition is already running"));
      }
      return;
    }
    stopRequested = false;
    worker = new Thread(() -> {
      try {
        session(once);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      } finally {
        synchronized (this) {
          worker = null;
        }
      }
    }, "speech-recognizer");
    worker.start();
  }

  private int setting(PropertyId id, int defaultValue) {
    String value = config.properties.getProperty(id);
    return value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
  }

  private List<String> reference() {
    if (assessment == null || assessment.referenceText.trim().isEmpty()) {
      return List.of();
    }
    return Arrays.asList(assessment.referenceText.trim().split("\\s+"));
  }

  private void session(CompletableFuture<SpeechRecognitionResult> once) throws JSONException {
    String sessionId = UUID.randomUUID().toString().replace("-", "");
    sessionStarted.fireEvent(this, new SessionEventArgs(sessionId));
    // Any non-empty token and region pass here, whereas the real service checks the credentials it
    // is given; only an empty or missing value gets this authentication error.
    if (config.authorizationToken == null || config.authorizationToken.isEmpty() || config.region == null
        || config.region.isEmpty()) {
      SpeechRecognitionResult result = canceledResult(CancellationReason.Error, CancellationErrorCode.AuthenticationFailure,
          "WebSocket upgrade failed: Authentication error (401). Please check subscription information and region name.");
      canceled.fireEvent(this, new SpeechRecognitionCanceledEventArgs(sessionId, result));
      sessionStopped.fireEvent(this, new SessionEventArgs(sessionId));
      if (once != null) {
        once.complete(result);
      }
      return;
    }
    int segmentationFrames = setting(PropertyId.Speech_SegmentationSilenceTimeoutMs, 500) / 20;
    int initialSilenceFrames = setting(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, 5000) / 20;
    List<String> reference = reference();
    byte[] buffer = new byte[3200];
    byte[] pending = new byte[FRAME_BYTES];
    int pendingBytes = 0;
    Utterance utterance = null;
    Utterance.Word word = null;
    int silentFrames = 0;
    int waitingSince = frame;
    boolean ended = false;
    SpeechRecognitionResult first = null;

    reading:
    while (!stopRequested || audio.pending()) {
      int count;
      try {
        count = audio.read(buffer);
      } catch (Exception e) {
        // a read that fails ends the audio
        count = 0;
      }
      if (count < 0) {
        if (!stopRequested) {
          pause();
        }
        continue;
      }
      if (count == 0) {
        ended = true;
        break;
      }
      for (int i = 0; i < count; i++) {
        pending[pendingBytes++] = buffer[i];
        if (pendingBytes < FRAME_BYTES) {
          continue;
        }
        pendingBytes = 0;
        double rms = rms(pending);
        if (rms > VOICED_RMS) {
          if (utterance == null) {
            utterance = new Utterance();
            utterance.referenceLeft = reference.size() - referenceUsed;
          }
          if (word == null) {
            word = new Utterance.Word(frame);
          }
          word.energy += rms;
          utterance.voicedFrames++;
          silentFrames = 0;
        } else {
          if (word != null && !endWord(sessionId, utterance, word, reference)) {
            word = null;
            if (utterance.words.isEmpty()) {
              utterance = null;
            }
          }
          if (word != null) {
            word = null;
            SpeechRecognitionResult partial = new SpeechRecognitionResult(UUID.randomUUID().toString(),
                ResultReason.RecognizingSpeech, utterance.text(), utterance.startFrame() * Utterance.TICKS_PER_FRAME,
                (frame - utterance.startFrame()) * Utterance.TICKS_PER_FRAME, "");
            recognizing.fireEvent(this, new SpeechRecognitionEventArgs(sessionId, partial));
          }
          if (utterance != null) {
            if (++silentFrames >= segmentationFrames) {
              SpeechRecognitionResult result = finish(sessionId, utterance, reference);
              utterance = null;
              waitingSince = frame + 1;
              if (once != null) {
                first = result;
                frame++;
                break reading;
              }
            }
          } else if (frame + 1 - waitingSince >= initialSilenceFrames) {
            SpeechRecognitionResult result = noMatch(sessionId, waitingSince);
            waitingSince = frame + 1;
            if (once != null) {
              first = result;
              frame++;
              break reading;
            }
          }
        }
        frame++;
      }
    }
    if (word != null) {
      endWord(sessionId, utterance, word, reference);
    }
    if (utterance != null && !utterance.words.isEmpty()) {
      first = finish(sessionId, utterance, reference);
    }
    if (ended && (once == null || first == null)) {
      SpeechRecognitionResult result = canceledResult(CancellationReason.EndOfStream, CancellationErrorCode.NoError, "");
      canceled.fireEvent(this, new SpeechRecognitionCanceledEventArgs(sessionId, result));
      if (first == null) {
        first = result;
      }
    }
    sessionStopped.fireEvent(this, new SessionEventArgs(sessionId));
    if (once != null) {
      once.complete(first != null ? first : canceledResult(CancellationReason.CancelledByUser, CancellationErrorCode.NoError, ""));
    }
  }

  /**
   * Ends the word at this frame: it takes the next reference word, or "la"s past the reference;
   * the first word of an utterance is where speech starts. False for a click (a single frame),
   * which is no word.
   */
  private boolean endWord(String sessionId, Utterance utterance, Utterance.Word word, List<String> reference) {
    if (frame - word.start < MIN_WORD_FRAMES) {
      utterance.voicedFrames -= frame - word.start;
      return false;
    }
    if (utterance.words.isEmpty()) {
      speechStartDetected.fireEvent(this, new RecognitionEventArgs(sessionId, word.offsetTicks()));
    }
    word.end = frame;
    word.energy /= word.end - word.start;
    // The real SDK has the service transcribe what was said. This stub does not listen to the
    // words: it gives each detected word the next pronunciation-assessment reference word in
    // order, and only words heard past the reference get made-up "la" syllables.
    if (referenceUsed < reference.size()) {
      word.text = reference.get(referenceUsed++);
      word.reference = true;
    } else {
      word.text = Utterance.la(word);
      if (!reference.isEmpty() && assessment.enableMiscue) {
        word.errorType = "Insertion";
      }
    }
    utterance.words.add(word);
    return true;
  }

  private SpeechRecognitionResult finish(String sessionId, Utterance utterance, List<String> reference)
      throws JSONException {
    if (assessment != null && assessment.enableMiscue) {
      while (referenceUsed < reference.size()) {
        utterance.omitted.add(reference.get(referenceUsed++));
      }
    }
    String id = UUID.randomUUID().toString().replace("-", "");
    long offset = utterance.startFrame() * Utterance.TICKS_PER_FRAME;
    SpeechRecognitionResult result = new SpeechRecognitionResult(id, ResultReason.RecognizedSpeech, utterance.text(),
        offset, utterance.endFrame() * Utterance.TICKS_PER_FRAME - offset, utterance.json(id, assessment));
    recognized.fireEvent(this, new SpeechRecognitionEventArgs(sessionId, result));
    speechEndDetected.fireEvent(this, new RecognitionEventArgs(sessionId, utterance.endFrame() * Utterance.TICKS_PER_FRAME));
    return result;
  }

  private SpeechRecognitionResult noMatch(String sessionId, int since) throws JSONException {
    String id = UUID.randomUUID().toString().replace("-", "");
    long offset = since * Utterance.TICKS_PER_FRAME;
    long duration = (frame + 1 - since) * Utterance.TICKS_PER_FRAME;
    SpeechRecognitionResult result = new SpeechRecognitionResult(id, ResultReason.NoMatch, "", offset, duration,
        new JSONObject().put("Id", id).put("RecognitionStatus", "InitialSilenceTimeout").put("Offset", offset)
            .put("Duration", duration).toString());
    result.noMatchReason = NoMatchReason.InitialSilenceTimeout;
    recognized.fireEvent(this, new SpeechRecognitionEventArgs(sessionId, result));
    return result;
  }

  private SpeechRecognitionResult canceledResult(CancellationReason reason, CancellationErrorCode code, String details) {
    SpeechRecognitionResult result = new SpeechRecognitionResult(UUID.randomUUID().toString().replace("-", ""),
        ResultReason.Canceled, "", frame * Utterance.TICKS_PER_FRAME, 0, "");
    result.cancellationReason = reason;
    result.errorCode = code;
    result.errorDetails = details;
    return result;
  }

  private static double rms(byte[] frame) {
    double sum = 0;
    for (int i = 0; i + 1 < frame.length; i += 2) {
      int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
      sum += (double) sample * sample;
    }
    return Math.sqrt(sum / (frame.length / 2));
  }

  private void pause() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
