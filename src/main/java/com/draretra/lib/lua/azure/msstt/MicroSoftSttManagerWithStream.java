/*
 * Copies a whole InputStream of raw 16 kHz, 16-bit, mono PCM into an Azure continuous recognizer
 * and passes final recognized text to the caller's STTCallBack through one shared
 * TranslateResponse. The first translate() call, or the first after stop(), fetches a token and
 * region from TranslateControl, builds the recognizer with an SDK log file, registers handlers and
 * waits for recognition to start. Every call then pumps its stream into the push stream. The
 * language and callback are captured only at build time, so later calls with different ones reuse
 * the existing session until stop() or an error cancellation resets it.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.consts.TransLuaConst;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class MicroSoftSttManagerWithStream {

    private static final String TAG = "MicroSoftSttManagerWithStream";
    private static MicroSoftSttManagerWithStream instance;
    /**
     * Set only after recognition has started; cleared by stop().
     */
    private boolean hasInited;

    private PushAudioInputStream pushAudioInputStream;
    private SpeechRecognizer recognizer;
    private SpeechConfig config;
    private AudioConfig audioInput;

    private final TranslateResponse response = new TranslateResponse();

    public static MicroSoftSttManagerWithStream getInstance() {
        if (instance == null) {
            synchronized (MicroSoftSttManagerWithStream.class) {
                if (instance == null) {
                    instance = new MicroSoftSttManagerWithStream();
                }
            }
        }
        return instance;
    }

    /**
     * Reads in 4096-byte chunks until end of stream, blocking the caller. A full buffer is written
     * as it is, and a short read is copied so only the bytes read are sent: a 10000-byte stream
     * goes out as 4096, 4096 and 1808 bytes. A read error is logged and the rest of the stream is
     * dropped. The input stream is left open for the caller.
     */
    private void start(InputStream inputStream) {
        if (inputStream != null) {
            try {
                byte[] bytes = new byte[4096];
                int len;
                while ((len = inputStream.read(bytes, 0, bytes.length)) != -1) {
                    if (len == 4096) {
                        pushAudioInputStream.write(bytes);
                    } else {
                        byte[] copyBytes = Arrays.copyOfRange(bytes, 0, len);
                        pushAudioInputStream.write(copyBytes);
                    }
                }
            } catch (Exception e) {
                Logger.INSTANCE.e(TAG, "write stream data occurred error: " + e.getMessage());
            }
        }
    }

    /**
     * Recognition stop is not awaited; the recognizer and its configs are closed. Resetting
     * hasInited makes the next translate build a new recognizer.
     */
    public void stop() {
        Logger.INSTANCE.d(TAG, "begin stop...");
        try {
            if (recognizer != null) {
                recognizer.stopContinuousRecognitionAsync();
                recognizer.close();
                config.close();
                audioInput.close();
                recognizer = null;
            }
            if (pushAudioInputStream != null) {
                pushAudioInputStream.close();
            }
            hasInited = false;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "stopContinuousRecognitionAsync occurred error: " + e.getMessage());
        }
    }



    public void translate(String language, InputStream inputStream, final STTCallBack callBack){
        Logger.INSTANCE.i(TAG,"translate language:" + language);
        if (!hasInited) {

            // Credentials are fetched again for each new session, so a session built after stop()
            // uses whatever token TranslateControl holds at that time.
            StsData stsData = TranslateControl.INSTANCE.obtainAzureEndPoint();
            if (stsData == null || TextUtils.isEmpty(stsData.getToken()) || TextUtils.isEmpty(stsData.getRegion())) {
                Logger.INSTANCE.e(TAG, "MSSTTManager init error: azure config is null !!!");
                return;
            }
            // The file lands in the app's external cache directory under a fixed name, so each
            // session writes to the same path.
            File file = new File(TranslateControl.INSTANCE.getApp().getExternalCacheDir(), "ms_log.txt");
            response.setType(TransLuaConst.TRANS_MS_STT);
            pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
            audioInput = AudioConfig.fromStreamInput(pushAudioInputStream);
            config = SpeechConfig.fromAuthorizationToken(stsData.getToken(), stsData.getRegion());
            //要侦测的语言
            config.setSpeechRecognitionLanguage(language);
            // SDK log file in the external cache directory
            config.setProperty(PropertyId.Speech_LogFilename, file.getAbsolutePath());
            //启用口述模式
            config.enableDictation();

            //实例化
            recognizer = new SpeechRecognizer(config, audioInput);

            Logger.INSTANCE.d(TAG, "add event listener ...");
            // Only final recognized speech reaches the callback; a no-match result is logged and
            // produces no callback.
            recognizer.recognized.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onEvent(Object o, SpeechRecognitionEventArgs e) {
                    if (e.getResult().getReason() == ResultReason.NoMatch) {
                        Logger.INSTANCE.d(TAG, "Final result received: NOMATCH: Speech could not be recognized.");
                    } else if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        final String strRecoLine = e.getResult().getText();
                        Logger.INSTANCE.i(TAG, "Final result received: " + strRecoLine);
                        // The shared response still carries any error message set by an earlier
                        // cancellation, because nothing here clears it.
                        response.setResult(strRecoLine);
                        callBack.onComplete(response);
                    }
                }
            });


            // Partial results are ignored, so the caller sees text only once an utterance is
            // final.
            recognizer.recognizing.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
                @Override
                public void onEvent(Object o, SpeechRecognitionEventArgs speechRecognitionEventArgs) {

                }
            });

            // A cancellation for an error is told to the callback and ends the session, so the next
            // call builds a new recognizer; the end of the stream is only logged.
            recognizer.canceled.addEventListener(new EventHandler<SpeechRecognitionCanceledEventArgs>() {
                @Override
                public void onEvent(Object sender, final SpeechRecognitionCanceledEventArgs e) {
                    Logger.INSTANCE.w(TAG, "you have canceled recognize by code : " + e.getErrorCode() + ", details: " + e.getErrorDetails());
                    if (e.getReason() == CancellationReason.Error) {
                        response.setErrorMessage("cancel " + e.getErrorDetails());
                        callBack.onComplete(response);
                        stop();
                    }
                }
            });

            // Only logged; a stopped session does not reset hasInited here.
            recognizer.sessionStopped.addEventListener(new EventHandler<SessionEventArgs>() {
                @Override
                public void onEvent(Object o, SessionEventArgs e) {
                    Logger.INSTANCE.w(TAG, "Stop translation.");
                }
            });

            //开始识别
            try {
                // Blocks until the service confirms that continuous recognition has started.
                recognizer.startContinuousRecognitionAsync().get();
            } catch (ExecutionException | InterruptedException e) {
                // A start failure is told to the callback, and the session is not marked
                // initialised, so the next call builds a new recognizer.
                e.printStackTrace();
                response.setErrorMessage("start error: " + e.getMessage());
                callBack.onComplete(response);
                return;
            }
            hasInited = true;
        }
        // Runs on every successful call, so calls after the first only push more audio into the
        // running session.
        start(inputStream);
    }
}
