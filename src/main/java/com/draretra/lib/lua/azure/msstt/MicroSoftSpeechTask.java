/*
 * Converts an audio stream to text with Azure continuous dictation and returns the result
 * synchronously as one TranslateResponse. stsToken must run first to fill the token and region
 * from the callback's JSON, and setParam supplies the PCM channel count and sample rate.
 * speechToText pushes the whole stream and starts recognition. It then blocks on a latch while
 * listener threads append recognized text to the shared response, until a cancel or an unexpected
 * result releases it.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import okio.Okio;

import com.draretra.lib.lua.consts.TransLuaConst;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.speech.ISTask;
import com.draretra.lib.lua.speech.IStsCallback;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * microsoft 持续语音转文字
 */
public class MicroSoftSpeechTask extends ISTask {

    private final static String TAG = "MicroSoftSpeechTask";

    /**
     * Both stay 0 until setParam is called, and the push-stream format is built from them
     * unchanged.
     */
    private int channel, sampleRate;
    /**
     * The canceled listener or an unexpected recognized result counts this down once, and
     * speechToText waits on it before cleanup.
     */
    private CountDownLatch downLatch;

    /**
     * Only stsToken fills these. While they are empty, speechToText returns code -4 without
     * contacting the service.
     */
    private String token, region;

    public MicroSoftSpeechTask(String language, InputStream voiceStream) {
        super(language, voiceStream);
    }

    @Override
    public TranslateResponse request() {
        return speechToText();
    }

    @Override
    public void setParam(int channel, int sampleRate) {
        this.channel = channel;
        this.sampleRate = sampleRate;
    }

    @Override
    public void setFile(File file) {

    }

    public TranslateResponse speechToText() {
        // An empty language yields null rather than an error response, so callers receive null
        // here.
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        Logger.INSTANCE.i(TAG, "speechToText begin init..." + language + "  channel:" + channel + "  sampleRate:" + sampleRate);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(region)) {
            Logger.INSTANCE.e(TAG, "speechToText MSSTTManager init error: azure config is null !!!");
            TranslateResponse response = new TranslateResponse();
            response.setCode(-4);
            response.setErrorMessage("token or region can not be null");
            return response;
        }
        // One id is made per call. The first recognized utterance stamps it on the response, and
        // the NoMatch branch uses its presence to tell whether anything was recognized.
        String resultId = UUID.randomUUID().toString();

        TranslateResponse response = new TranslateResponse();
        response.setType(TransLuaConst.TRANS_MS_STT);

        try {
            // Bits per sample are fixed at 16, while the rate and channels come from setParam;
            // setParam(1, 16000) gives 16 kHz mono.
            PushAudioInputStream inputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(sampleRate, (short) 16, (short) channel));
            try {
                // The whole stream is read into memory and pushed in one write. A read error is
                // logged, and recognition proceeds with whatever was pushed.
                inputStream.write(Okio.buffer(Okio.source(voiceStream)).readByteArray());
            } catch (Exception e) {
                Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
            }
            AudioConfig audioInput = AudioConfig.fromStreamInput(inputStream);

            SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(token, region);
            speechConfig.setSpeechRecognitionLanguage(language);
            speechConfig.enableDictation();
            SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig, audioInput);
            downLatch = new CountDownLatch(1);
            // Every recognized utterance is appended to one response under one resultId; a silent
            // stretch (NoMatch) is an error only while nothing was recognized, and the wait goes
            // on; other non-speech results end it early.
            recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
                Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason:" + speechRecognitionEventArgs.getResult().getReason().name());
                if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    String text = speechRecognitionEventArgs.getResult().getText();
                    Logger.INSTANCE.i(TAG, "recognized Final result received: text = " + text + "  resultId = " + resultId);
                    response.setCode(0);
                    response.setErrorMessage(null);
                    response.setResultId(resultId);
                    response.append(text);
                } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                    if (response.getResultId() == null) {
                        response.setCode(-1);
                        response.setErrorMessage("Speech could not be recognized. no match ");
                    }
                } else {
                    response.setCode(-1);
                    response.setErrorMessage(speechRecognitionEventArgs.getResult().getReason().name());
                    downLatch.countDown();
                }
            });
            recognizer.canceled.addEventListener((o, speechRecognitionCanceledEventArgs) -> {
                Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason cancel:" + speechRecognitionCanceledEventArgs.getReason().name());
                // EndOfStream is the normal finish once the closed push stream is consumed, so it
                // leaves the code untouched; any other cancel reason sets -1. Either way the latch
                // is released.
                if (speechRecognitionCanceledEventArgs.getReason() != CancellationReason.EndOfStream) {
                    response.setCode(-1);
                    response.setErrorMessage(speechRecognitionCanceledEventArgs.getReason().name());
                }
                downLatch.countDown();
            });
            // get() returns once recognition has started. Closing the push stream next tells the
            // SDK that no more audio will come, which leads to the EndOfStream cancel that
            // releases the latch.
            recognizer.startContinuousRecognitionAsync().get();

            inputStream.close();
            downLatch.await();
            // Cleanup runs only on this normal path. The catch branches below set an error code on
            // the same response, and any text appended earlier stays in it.
            recognizer.stopContinuousRecognitionAsync();
            recognizer.close();
            audioInput.close();
            speechConfig.close();
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            Logger.INSTANCE.e(TAG, "speechToText error: " + e.getMessage());
            response.setCode(-4);
            response.setErrorMessage("result is null.may be library error.");
        } catch (ExecutionException | InterruptedException e) {
            Logger.INSTANCE.e(TAG, "speechToText error: " + e.getMessage());
            response.setCode(-3);
            response.setErrorMessage("result is null.may be network error.");
        }
        return response;
    }

    @Override
    public void stsToken(IStsCallback callback) {
        if (callback != null) {
            JSONObject result = callback.onStsGot();
            if (result != null) {
                // optString yields an empty string for a missing key, which speechToText's
                // emptiness check then rejects with -4. A null callback or null result leaves the
                // earlier values in place.
                token = result.optString("token");
                region = result.optString("region");
            }
        }
    }
}
