/*
 * Runs one speech-SDK pronunciation assessment at a time over pushed PCM audio and reports it
 * through an STTCallBack. startPron must come first: it tears down any earlier session, then
 * builds a config, a push stream and a recognizer, registers event handlers and starts a
 * single-utterance recognition. assess then feeds audio into that push stream, and stop closes it.
 * The recognized and canceled handlers turn their events into a TranslateResponse, and hasCallback
 * lets only the first of these reach the callback.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draretra.lib.lua.consts.TransLuaConst;
import com.draretra.lib.lua.entity.AssessmentResult;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.NoMatchDetails;
import com.microsoft.cognitiveservices.speech.OutputFormat;
import com.microsoft.cognitiveservices.speech.ProfanityOption;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroSoft4PronAssess {

    private static final String TAG = "MicroSoft4PronAssess";
    /**
     * Set by the first response and cleared by startPron, so each assessment reports at most once.
     */
    private final AtomicBoolean hasCallback = new AtomicBoolean(false);

    private void doCallback(STTCallBack callBack, TranslateResponse response) {
        if (!hasCallback.getAndSet(true)) {
            callBack.onComplete(response);
        }
    }

    private SpeechConfig speechConfig;
    private SpeechRecognizer recognizer;
    private AudioConfig audioInput;
    private PushAudioInputStream pushStream;

    /**
     * 将音频流写入推流
     */
    public void assess(InputStream inputStream) {
        // Without a push stream, before startPron or after stop, the audio is dropped silently.
        if (pushStream == null) {
            return;
        }
        try {
            // Copies the input in 4096-byte reads. A short read, say 1000 bytes at the end, is
            // copied into a 1000-byte array so no stale bytes from the previous read are pushed.
            byte[] buff = new byte[4096];
            int len = -1;
            while ((len = inputStream.read(buff)) != -1) {
                if (len == buff.length) {
                    pushStream.write(buff);
                } else {
                    pushStream.write(Arrays.copyOfRange(buff, 0, len));
                }
            }
            // The input is closed only when it was read to the end; a read or write error skips
            // this and is only logged.
            inputStream.close();
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "assess error: " + e.getMessage());
        }
    }

    /**
     * Closes and clears the speech config and the audio input. The recognizer and push stream are
     * left to stopRecognizer and stop.
     */
    public void release() {
        if (speechConfig != null) {
            speechConfig.close();
            speechConfig = null;
        }

        if (audioInput != null) {
            audioInput.close();
            audioInput = null;
        }
    }

    /**
     * 发音评测
     *
     * @param referenceText 评测文本
     * @param language      语音语言
     */
    public void startPron(String referenceText, String language, STTCallBack callBack) {
        // Reset first, so the new assessment can report even if an earlier one already did.
        hasCallback.set(false);
        // The callback supplies credentials on each start; the key is used below as an
        // authorization token together with the region.
        TransAzureConfig useConfig = callBack.onRenewToken();
        if (null == useConfig || TextUtils.isEmpty(useConfig.getKey()) || TextUtils.isEmpty(useConfig.getRegion())) {
            Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
            TranslateResponse resp = new TranslateResponse();
            // Code -1 marks a setup failure; nothing is built and no recognition starts.
            resp.setCode(-1);
            resp.setType(TransLuaConst.MS_PRON_ASSESSMENT);
            resp.setTargetLang(language);
            resp.setErrorMessage("init azure failed key is null || region is null");
            doCallback(callBack, resp);
            return;
        }
        // Ends the previous push stream, recognizer and configs before their references are
        // replaced by new ones.
        stop(); // 关闭上一次的音频推流
        stopRecognizer();
        release();
        //初始化 SpeechConfig
        speechConfig = SpeechConfig.fromAuthorizationToken(useConfig.getKey(), useConfig.getRegion());
        //设置识别的超时时间
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "15000");
        //静音超时
        speechConfig.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "15000");
        //设置语音语言
        speechConfig.setSpeechRecognitionLanguage(language);

        //需要返回词级时间戳
        speechConfig.requestWordLevelTimestamps();

        //返回Detailed的回调结果
        speechConfig.setOutputFormat(OutputFormat.Detailed);
        //不过滤脏话，返回原始文本
        speechConfig.setProfanity(ProfanityOption.Raw);

        // Audio pushed through assess must be raw PCM at 16 kHz, 16-bit, mono to match this
        // format.
        pushStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
        audioInput = AudioConfig.fromStreamInput(pushStream);


        recognizer = new SpeechRecognizer(speechConfig, audioInput);
        // Start time for the canceled handler, which reports elapsed wall-clock seconds instead of
        // an audio duration.
        final long startAssessTime = System.currentTimeMillis();
        recognizer.recognized.addEventListener((s, e) -> {
            Logger.INSTANCE.i(TAG, "assess: " + e.getResult().getReason().toString());
            // The raw JSON result is read before the reason is checked, but it is parsed into
            // AssessmentResult only for recognized speech.
            String resultJson = e.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
            if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + e.getResult().getText());
                PronunciationAssessmentResult pronunciationAssessmentResult =
                        PronunciationAssessmentResult.fromResult(e.getResult());

                Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f",
                        pronunciationAssessmentResult.getAccuracyScore(), pronunciationAssessmentResult.getPronunciationScore(),
                        pronunciationAssessmentResult.getCompletenessScore(), pronunciationAssessmentResult.getFluencyScore()));
                Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);
                Gson gson = new GsonBuilder().create();
                AssessmentResult assessmentResult = gson.fromJson(resultJson, new TypeToken<AssessmentResult>() {
                }.getType());

                TranslateResponse resp = new TranslateResponse();
                resp.setType(TransLuaConst.MS_PRON_ASSESSMENT);
                resp.setTargetLang(language);

                // When all four scores are zero, the result is reported as code 5 with no
                // assessment data attached.
                if (pronunciationAssessmentResult.getAccuracyScore() == 0 &&
                        pronunciationAssessmentResult.getPronunciationScore() == 0 &&
                        pronunciationAssessmentResult.getCompletenessScore() == 0 &&
                        pronunciationAssessmentResult.getFluencyScore() == 0) {
                    resp.setCode(5);
                } else {
                    // The duration is in 100-nanosecond ticks, so dividing by 10,000,000 gives
                    // seconds: 25,000,000 ticks becomes 2.5.
                    resp.setAssessmentTime(e.getResult().getDuration().doubleValue() / 10000000);
                    resp.setAssessment(assessmentResult);
                    resp.setAssessmentStr(resultJson);
                }
                doCallback(callBack, resp);
            } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                NoMatchDetails noMatchDetails = NoMatchDetails.fromResult(e.getResult());
                Logger.INSTANCE.d(TAG, "assess: " + noMatchDetails);
                TranslateResponse resp = new TranslateResponse();
                // The code carries the numeric value of the no-match reason, so the caller can
                // tell the cases apart.
                resp.setCode(noMatchDetails.getReason().getValue());
                resp.setType(TransLuaConst.MS_PRON_ASSESSMENT);
                resp.setTargetLang(language);
                resp.setErrorMessage("NoMatch." + noMatchDetails.getReason());
                doCallback(callBack, resp);
            } else {
                TranslateResponse resp = new TranslateResponse();
                // Any other reason is reported as code -1, with the reason's name as the message.
                resp.setCode(-1);
                resp.setType(TransLuaConst.MS_PRON_ASSESSMENT);
                resp.setTargetLang(language);
                resp.setErrorMessage(e.getResult().getReason().toString());
                doCallback(callBack, resp);
            }
        });

        recognizer.canceled.addEventListener((s, e) -> {
            Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + e.getReason() + "," + e.getErrorDetails());
            CancellationDetails cancellationDetails = CancellationDetails.fromResult(e.getResult());
            TranslateResponse resp = new TranslateResponse();
            // The code is the numeric value of the cancellation reason. The time is measured from
            // startPron, so 3500 ms elapsed is reported as 3.5.
            resp.setCode(cancellationDetails.getReason().getValue());
            resp.setType(TransLuaConst.MS_PRON_ASSESSMENT);
            resp.setTargetLang(language);
            resp.setErrorMessage("cancel" + cancellationDetails.getErrorDetails());
            long currentTimeMillis1 = System.currentTimeMillis();
            resp.setAssessmentTime((currentTimeMillis1 - startAssessTime) / 1000.0);
            doCallback(callBack, resp);
        });

        recognizer.sessionStarted.addEventListener((s, e) -> Logger.INSTANCE.d(TAG, "\n    Session started event."));
        final SpeechRecognizer sessionRecognizer = recognizer;
        recognizer.sessionStopped.addEventListener((s, e) -> {
            Logger.INSTANCE.d(TAG, "\n    Session stopped event.");
            // An earlier session's stop leaves the current one alone. The recognizer is dropped
            // before its config and audio input are closed.
            if (recognizer != sessionRecognizer) {
                return;
            }
            // Clears the recognizer and configs so a later startPron starts from nothing; the push
            // stream stays until stop.
            stopRecognizer();
            release();
        });

        // Builds the assessment settings as JSON. en-US adds the IPA phoneme alphabet, ja-JP adds
        // a fixed scenario id, and other languages get only the common keys.
        JSONObject pronunciationConfigJson = new JSONObject();
        try {
            //设置评测正文
            pronunciationConfigJson.put("ReferenceText", referenceText);
            //使用百分制
            pronunciationConfigJson.put("GradingSystem", "HundredMark");

            //返回评测结果的分析，包含音素级别，词级别，句级别，这边选择全部
            pronunciationConfigJson.put("Dimension", "Comprehensive");
            pronunciationConfigJson.put("EnableMiscue", true);

            if (language.equalsIgnoreCase("en-US")) {
                //音标使用IPA
                pronunciationConfigJson.put("PhonemeAlphabet", "IPA");
            } else if (language.equalsIgnoreCase("ja-JP")) {
                //日语使用指定的评测场景
                pronunciationConfigJson.put("ScenarioId", "6cb4c1a9-2e5b-42b2-83c2-9013b1074041");
            }

        } catch (JSONException e) {
            // If a put fails, the config below is still built from the keys added before it.
            e.printStackTrace();
        }
        PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig.fromJson(pronunciationConfigJson.toString());
        // Prosody scoring is enabled on top of the JSON settings before the config is attached to
        // the recognizer.
        pronunciationConfig.enableProsodyAssessment();//启用韵律评测
        pronunciationConfig.applyTo(recognizer);
        Logger.INSTANCE.d(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());

        try {
            // Starts a single-utterance recognition. If starting fails, the error is only printed
            // and no callback is sent.
            recognizer.recognizeOnceAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Closing the push stream tells the recognizer no more audio will come; clearing it turns
        // later assess calls into no-ops.
        if (pushStream != null) {
            pushStream.close();
            pushStream = null;
        }
    }


    public void stopRecognizer() {
        if (recognizer != null) {
            try {
                // Errors from stopping or closing are only printed. The field is cleared either
                // way, so the next start builds a new recognizer.
                recognizer.stopContinuousRecognitionAsync();
                recognizer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recognizer = null;
        }
    }
}
