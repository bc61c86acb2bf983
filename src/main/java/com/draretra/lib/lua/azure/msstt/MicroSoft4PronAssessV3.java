/*
 * Scores a spoken recording against a reference text with the Azure Speech SDK's pronunciation
 * assessment and reports the outcome through an STTCallBack. startPron checks the Azure token and
 * region from TranslateControl. doStartPron then pushes the whole audio stream into a recognizer,
 * attaches the pronunciation settings and starts continuous recognition. Results arrive on SDK
 * event listeners, which build a TranslateResponse and hand it to doCallback. doCallback lets only
 * the first response of an instance reach the callback, so a recognized result and a later cancel
 * never both report. The session-stopped listener then stops and closes that session's recognizer,
 * audio and config.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import okio.Okio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draretra.lib.lua.consts.TransLuaConst;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.AssessmentResult;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroSoft4PronAssessV3 {

    private final static String TAG = "MicroSoft4PronAssessV3";
    /**
     * These hold the objects of the latest session, and each doStartPron call replaces them.
     */
    private SpeechConfig speechConfig;
    private AudioConfig audioInput;
    private SpeechRecognizer recognizer;

    /**
     * Set by the first delivered response and never cleared in this class, so one instance reports
     * at most one response over its whole life.
     */
    private final AtomicBoolean hasCallback = new AtomicBoolean(false);

    /**
     * getAndSet checks and marks in one atomic step, so two SDK listener threads racing here
     * cannot both call onComplete; the losing response is dropped.
     */
    private void doCallback(STTCallBack back, TranslateResponse response) {
        boolean old = hasCallback.getAndSet(true);
        if (!old) {
            back.onComplete(response);
        }
    }

    /**
     * 开始发音评分
     */
    public void startPron(String text, String to, InputStream voiceStream, STTCallBack back) {
        // A missing endpoint, token or region fails fast with code -1 before any SDK class is
        // touched.
        StsData sd = TranslateControl.INSTANCE.obtainAzureEndPoint();
        if (sd == null || TextUtils.isEmpty(sd.getToken()) || TextUtils.isEmpty(sd.getRegion())) {
            Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
            TranslateResponse response = new TranslateResponse();
            response.setCode(-1);
            response.setType(TransLuaConst.MS_PRON_ASSESSMENT);
            response.setTargetLang(to);
            response.setErrorMessage("init azure failed key is null || region is null");
            doCallback(back, response);
            return;
        }

        // The SDK is first used inside doStartPron. A missing class gives code -2 and a failed
        // native library gives code -3, and both go through the same once-only callback.
        try {
            doStartPron(text, to, voiceStream, back, sd);
        } catch (NoClassDefFoundError noClassDefFoundError) {
            Logger.INSTANCE.e(TAG, noClassDefFoundError);
            TranslateResponse response = new TranslateResponse();
            response.setCode(-2);
            response.setType(TransLuaConst.MS_PRON_ASSESSMENT);
            response.setTargetLang(to);
            response.setErrorMessage("library may be error");
            doCallback(back, response);
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            Logger.INSTANCE.e(TAG, unsatisfiedLinkError);
            TranslateResponse response = new TranslateResponse();
            response.setCode(-3);
            response.setType(TransLuaConst.MS_PRON_ASSESSMENT);
            response.setTargetLang(to);
            response.setErrorMessage("library may be error");
            doCallback(back, response);
        }
    }

    private void doStartPron(String text, String to, InputStream voiceStream, STTCallBack back, StsData sd) {
        // The session signs in with the authorization token. The tag `to` selects the recognition
        // language and is also echoed back in every response.
        speechConfig = SpeechConfig.fromAuthorizationToken(sd.getToken(), sd.getRegion());

        speechConfig.setSpeechRecognitionLanguage(to);

        // Detailed output with word timestamps fills the JSON result that is parsed later, and raw
        // profanity leaves recognized words unmasked in that result.
        speechConfig.requestWordLevelTimestamps();
        speechConfig.setOutputFormat(OutputFormat.Detailed);
        speechConfig.setProfanity(ProfanityOption.Raw);

        // The caller's bytes are pushed unchanged, so they must already be 16 kHz, 16-bit, mono
        // PCM.
        PushAudioInputStream inputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));

        try {
            // voiceStream is read to its end into one byte array and pushed in a single write. A
            // read failure is only logged, and recognition still starts with whatever was pushed.
            inputStream.write(Okio.buffer(Okio.source(voiceStream)).readByteArray());
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
        }
        audioInput = AudioConfig.fromStreamInput(inputStream);
        recognizer = new SpeechRecognizer(speechConfig, audioInput);
        // This start time serves the cancel path, which has no SDK duration and reports elapsed
        // wall-clock seconds instead; a cancel 3,200 ms later gives 3.2.
        final long beginTime = System.currentTimeMillis();
        recognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
            Logger.INSTANCE.i(TAG, "assess: " + speechRecognitionEventArgs.getResult().getReason().toString());
            // The raw service JSON is read before the reason check, so it is logged for every
            // outcome.
            String resultJson = speechRecognitionEventArgs.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
            Logger.INSTANCE.d(TAG, "assess result: " + resultJson);
            if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + speechRecognitionEventArgs.getResult().getText());
                // The scores come from the SDK's own parse of the result, while the full JSON is
                // mapped separately to AssessmentResult by Gson.
                PronunciationAssessmentResult pronResult = PronunciationAssessmentResult.fromResult(speechRecognitionEventArgs.getResult());
                Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f", pronResult.getAccuracyScore(), pronResult.getPronunciationScore(), pronResult.getCompletenessScore(), pronResult.getFluencyScore()));
                Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);

                Gson gson = new GsonBuilder().create();
                AssessmentResult assessmentResult = gson.fromJson(resultJson, new TypeToken<AssessmentResult>() {
                }.getType());

                // All four scores at zero counts as no usable assessment: code 5 is set and
                // neither the parsed nor the raw JSON is attached. Otherwise the code keeps its
                // default.
                boolean scoreIsZero = pronResult.getAccuracyScore() == 0 && pronResult.getPronunciationScore() == 0 && pronResult.getCompletenessScore() == 0 && pronResult.getFluencyScore() == 0;

                TranslateResponse response = new TranslateResponse();
                if (scoreIsZero) {
                    response.setCode(5);
                } else {
                    response.setAssessment(assessmentResult);
                    response.setAssessmentStr(resultJson);
                }
                // duration is in 100-nanosecond ticks
                response.setAssessmentTime(speechRecognitionEventArgs.getResult().getDuration().doubleValue() / (10000.0 * 1000));
                response.setTargetLang(to);
                response.setType(TransLuaConst.MS_PRON_ASSESSMENT);
                doCallback(back, response);

            } else if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                NoMatchDetails details = NoMatchDetails.fromResult(speechRecognitionEventArgs.getResult());
                Logger.INSTANCE.d(TAG, "assess: " + details);
                TranslateResponse response = new TranslateResponse();
                // The SDK's NoMatch reason value becomes the code, and its name becomes the
                // message suffix.
                response.setCode(details.getReason().getValue());
                response.setType(TransLuaConst.MS_PRON_ASSESSMENT);
                response.setTargetLang(to);
                response.setErrorMessage("NoMatch." + details.getReason());
                doCallback(back, response);
            } else {
                TranslateResponse response = new TranslateResponse();
                response.setCode(-1);
                response.setType(TransLuaConst.MS_PRON_ASSESSMENT);
                response.setTargetLang(to);
                response.setErrorMessage(speechRecognitionEventArgs.getResult().getReason().toString());
                doCallback(back, response);
            }
        });
        // A cancel can also fire for this session, but its response reaches the callback only if
        // no recognized result came first.
        recognizer.canceled.addEventListener((o, speechRecognitionCanceledEventArgs) -> {
            Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + speechRecognitionCanceledEventArgs.getReason() + "," + speechRecognitionCanceledEventArgs.getErrorDetails());
            CancellationDetails details = CancellationDetails.fromResult(speechRecognitionCanceledEventArgs.getResult());

            TranslateResponse response = new TranslateResponse();
            response.setCode(details.getReason().getValue());
            response.setType(TransLuaConst.MS_PRON_ASSESSMENT);
            response.setTargetLang(to);
            response.setErrorMessage("cancel" + details.getErrorDetails());
            response.setAssessmentTime((System.currentTimeMillis() - beginTime) / 1000.0);
            doCallback(back, response);
        });

        recognizer.sessionStarted.addEventListener((o, sessionEventArgs) -> Logger.INSTANCE.d(TAG, "\n    Session started event."));
        // The session ends with the pushed audio: its recognition is stopped and its objects closed.
        final SpeechRecognizer sessionRecognizer = recognizer;
        final AudioConfig sessionAudio = audioInput;
        final SpeechConfig sessionConfig = speechConfig;
        // The listener uses the captured locals, not the fields. A later startPron on this
        // instance reassigns the fields, and this listener must not close the newer session's
        // objects.
        recognizer.sessionStopped.addEventListener((o, sessionEventArgs) -> {
            sessionRecognizer.stopContinuousRecognitionAsync();
            sessionRecognizer.close();
            sessionAudio.close();
            sessionConfig.close();
        });

        // The pronunciation settings are sent as JSON: hundred-point grading, the comprehensive
        // dimension and miscue detection against the reference text.
        JSONObject params = new JSONObject();
        try {
            params.put("ReferenceText", text);
            params.put("GradingSystem", "HundredMark");
            params.put("Dimension", "Comprehensive");
            params.put("EnableMiscue", "True");
            // Only en-US requests IPA phonemes and only ja-JP sets a scenario id; every other
            // language gets neither extra key.
            if (to.equalsIgnoreCase("en-US")) {
                params.put("PhonemeAlphabet", "IPA");//en-US
            } else if (to.equalsIgnoreCase("ja-JP")) {
                params.put("ScenarioId", "6cb4c1a9-2e5b-42b2-83c2-9013b1074041");//ja-JP
            }
        } catch (JSONException e) {
            Logger.INSTANCE.e(TAG, e);
        }
        PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig.fromJson(params.toString());
        // 开启韵律分
        pronunciationConfig.enableProsodyAssessment();
        // The config must be applied before recognition starts, so it sits after the listeners and
        // before startContinuousRecognitionAsync.
        pronunciationConfig.applyTo(recognizer);
        Logger.INSTANCE.i(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());
        try {
            // get() waits only until recognition has started, not for results. Closing the push
            // stream afterwards marks the end of the audio, so the service can finish and the
            // session can stop. Results still arrive later on listener threads.
            recognizer.startContinuousRecognitionAsync().get();

            inputStream.close();
            voiceStream.close();
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, e);
        }
    }
}
