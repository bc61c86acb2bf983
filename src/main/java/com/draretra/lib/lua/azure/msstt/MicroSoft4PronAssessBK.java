/*
 * Assesses the pronunciation of a whole audio stream in one blocking call using the speech SDK.
 * assess takes credentials from the callback, or else from TranslateControl's endpoint data. It
 * then builds the config, push stream and recognizer, registers handlers, starts recognition,
 * pushes the entire input and closes the push stream. All handlers write into the single
 * TranslateResponse created at the top of assess and pass that same object to onComplete, which in
 * long mode can happen once per recognized utterance. A shared instance comes from getInstance.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draretra.lib.lua.consts.TransLuaConst;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.AssessmentResult;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.NoMatchDetails;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class MicroSoft4PronAssessBK {

    private static final String TAG = "MicroSoft4PronAssessBK";
    private SpeechConfig speechConfig;
    private SpeechRecognizer recognizer;
    private AudioConfig audioInput;

    private static MicroSoft4PronAssessBK INSTANCE;

    /**
     * Created on the first call, then the same instance is returned on every later call.
     */
    public static MicroSoft4PronAssessBK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MicroSoft4PronAssessBK();
        }
        return INSTANCE;
    }


    /**
     * Closes the config, audio input and recognizer but keeps the field references; each assess
     * call replaces them with new objects.
     */
    private void release() {
        if (speechConfig != null) {
            speechConfig.close();
        }

        if (audioInput != null) {
            audioInput.close();
        }

        if (recognizer != null) {
            recognizer.close();
        }
    }

    /**
     * 发音评测
     *
     * @param referenceText 评测正文
     * @param language      语音语言
     * @param inputStream   音频流
     * @param callBack      评测结果回调
     */
    public void assess(String referenceText, String language, InputStream inputStream, STTCallBack callBack) {
        // Every handler below shares this one response object, so each report overwrites fields of
        // the previous one.
        TranslateResponse resp = new TranslateResponse();
        resp.setType(TransLuaConst.MS_PRON_ASSESSMENT);
        resp.setTargetLang(language);
        try {
            TransAzureConfig azureConfig = null;
            azureConfig = callBack.onRenewToken();
            // When the callback gives no config, falls back to the endpoint data and copies its
            // token and region into a new config.
            if (azureConfig == null) {
                StsData data = TranslateControl.INSTANCE.obtainAzureEndPoint();
                if (data != null) {
                    azureConfig = new TransAzureConfig();
                    azureConfig.setToken(data.getToken());
                    azureConfig.setRegion(data.getRegion());
                }
            }

            // No code is set on this path; only the error message marks the failure.
            if (null == azureConfig || TextUtils.isEmpty(azureConfig.getToken()) || TextUtils.isEmpty(azureConfig.getRegion())) {
                Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
                resp.setErrorMessage("init azure failed key is null || region is null");
                callBack.onComplete(resp);
                return;

            }

            //初始化 SpeechConfig
            speechConfig = SpeechConfig.fromAuthorizationToken(azureConfig.getToken(), azureConfig.getRegion());
            //静音超时
            speechConfig.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, "3000");
            //设置语音语言
            speechConfig.setSpeechRecognitionLanguage(language);

            // Push stream in the SDK's default audio format, so the input must already be in that
            // format.
            PushAudioInputStream pushStream = AudioInputStream.createPushStream();
            audioInput = AudioConfig.fromStreamInput(pushStream);
            recognizer = new SpeechRecognizer(speechConfig, audioInput);
            // Elapsed times reported below are seconds since this point; 1250 ms elapsed is
            // reported as 1.25.
            final long startTime = System.currentTimeMillis();
            recognizer.recognized.addEventListener(new SafeEventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onError(Exception error) {
                    resp.setCode(5);
                    resp.setErrorMessage(error.getMessage());
                    callBack.onComplete(resp);
                }

                @Override
                public void onHandlerEvent(Object s, SpeechRecognitionEventArgs e) {
                    Logger.INSTANCE.i(TAG, "assess: " + e.getResult().getReason().toString());
                    // Each utterance is reported on its own: an earlier one's error is cleared.
                    resp.setCode(0);
                    resp.setErrorMessage(null);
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

                        // When all four scores are zero, the result is reported as code 5 and no
                        // assessment is attached here.
                        if (pronunciationAssessmentResult.getAccuracyScore() == 0 &&
                                pronunciationAssessmentResult.getPronunciationScore() == 0 &&
                                pronunciationAssessmentResult.getCompletenessScore() == 0 &&
                                pronunciationAssessmentResult.getFluencyScore() == 0) {
                            resp.setCode(5);
                        } else {
                            resp.setAssessment(assessmentResult);
                            resp.setAssessmentStr(resultJson);
                        }
                    } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                        NoMatchDetails noMatchDetails = NoMatchDetails.fromResult(e.getResult());
                        Logger.INSTANCE.d(TAG, "assess: " + noMatchDetails);
                        // A no-match result keeps code 0 and reports the reason only in the
                        // message.
                        resp.setErrorMessage("NoMatch." + noMatchDetails.getReason());
                    } else {
                        resp.setErrorMessage(e.getResult().getReason().toString());
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    resp.setAssessmentTime((currentTimeMillis - startTime) / 1000.0);
                    callBack.onComplete(resp);
                }
            });

            recognizer.canceled.addEventListener((s, e) -> {
                Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + e.getReason());
                // The push stream is closed after all input is written, which ends the audio, so
                // an end-of-stream cancellation is expected and is not passed on.
                if (e.getReason() == CancellationReason.EndOfStream) {
                    return;
                }
                // 非流结束导致的取消，返回结果
                resp.setErrorMessage("cancel" + CancellationDetails.fromResult(e.getResult()).getErrorDetails());
                long currentTimeMillis1 = System.currentTimeMillis();
                resp.setAssessmentTime((currentTimeMillis1 - startTime) / 1000.0);
                callBack.onComplete(resp);
            });

            recognizer.sessionStarted.addEventListener((s, e) -> Logger.INSTANCE.d(TAG, "\n    Session started event."));
            final SpeechRecognizer sessionRecognizer = recognizer;
            recognizer.sessionStopped.addEventListener((s, e) -> {
                Logger.INSTANCE.d(TAG, "\n    Session stopped event.");
                // An earlier session's stop leaves a newer session's objects alone.
                if (recognizer == sessionRecognizer) {
                    // Frees this session's config, audio input and recognizer once the session
                    // stops.
                    release();
                }
            });

            JSONObject pronunciationConfigJson = new JSONObject();
            // Unlike MicroSoft4PronAssess, the scenario id is sent for every language, and neither
            // miscue nor prosody options are set.
            pronunciationConfigJson.put("ReferenceText", referenceText);
            pronunciationConfigJson.put("GradingSystem", "HundredMark");
            pronunciationConfigJson.put("Dimension", "Comprehensive");
            pronunciationConfigJson.put("ScenarioId", "6cb4c1a9-2e5b-42b2-83c2-9013b1074041");
            if (language.equalsIgnoreCase("en-US")) {
                pronunciationConfigJson.put("PhonemeAlphabet", "IPA");
            }
            PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig.fromJson(pronunciationConfigJson.toString());
            pronunciationConfig.applyTo(recognizer);
            Logger.INSTANCE.d(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());

            // Long mode keeps recognizing across pauses, so onComplete can fire once per
            // utterance; otherwise only the first utterance is assessed.
            if (callBack.getLongMode()) {
                recognizer.startContinuousRecognitionAsync();
            } else recognizer.recognizeOnceAsync();

            // Recognition is already running, so audio is consumed as it is pushed, and this loop
            // blocks the caller until the input is exhausted. A short final read is copied to its
            // exact length.
            byte[] buff = new byte[4096];
            int len;
            try {
                while ((len = inputStream.read(buff)) != -1) {
                    if (len == buff.length) {
                        pushStream.write(buff);
                    } else {
                        pushStream.write(Arrays.copyOfRange(buff, 0, len));
                    }
                }
                inputStream.close();
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, e.getMessage());
            }
            // Marks the end of audio for the recognizer.
            pushStream.close();
        } catch (Exception e) {
            // Setup or push failures are reported through onComplete with the message; the code is
            // left unchanged.
            Logger.INSTANCE.e(TAG, "assess error: " + e.getMessage());
            resp.setErrorMessage("assess error: " + e.getMessage());
            callBack.onComplete(resp);
        }
    }

    private void findKey(Function1<TransAzureConfig, Unit> callback) {

    }

}
