/*
 * Streams raw 16 kHz, 16-bit, mono PCM chunks into a continuous Azure speech recognizer and turns
 * its partial and final results into updates on one shared TranslateResponse, handed to the
 * caller's STTCallBack. refreshToken() must store a token and region first. translate() then
 * builds a recognizer on the first call, or when a new non-empty language arrives, and writes each
 * chunk to the push stream. Each write resets a one-second countdown of 120 ticks; if the
 * countdown runs out, stop() tears everything down, including the stored token, so a new
 * refreshToken() is needed before the next session. Registered lifecycle listeners hear of session
 * start and stop, and a timer asks the callback to renew the token every 180 seconds.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.consts.TransLuaConst;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class MicroSoftSttManager implements STTEngine {

    protected static final String TAG = MicroSoftSttManager.class.getSimpleName();

    /**
     * Set only at the end of a successful build in translate() and cleared by stop(); it also
     * decides whether lifecycle listeners are told of start and stop.
     */
    private boolean hasInited = false;
    private TransAzureConfig mAzureConfig;

    private String srcLanguage;

    private STTCallBack callBack;

    private Timer sleepTimer;

    private byte[] transData;

    private PushAudioInputStream pushAudioInputStream;
    private SpeechRecognizer speechRecognizer;

    /**
     * Number of one-second ticks without audio before the session stops itself.
     */
    private static final int SLEEP_INTERVAL_TIME = 120;
    /**
     * Static and read and written by both the timer thread and write(); each written chunk puts it
     * back to the full 120.
     */
    private static int CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
    private Timer tokenTimer;
    private TimerTask task;
    private TimerTask stopTask;

    private final TranslateResponse response = new TranslateResponse();
    private static MicroSoftSttManager instance;

    /**
     * A set, so registering the same listener twice keeps one entry and one notification.
     */
    private Set<STTLifeCycleCallback> lifeCycleCallbacks = new HashSet<>();

    /**
     * Id of the utterance being recognized: created by the first partial result, shared with the
     * final result, then cleared. Volatile because the SDK event threads read and write it.
     */
    private volatile String uuid;


    /**
     * Lazily creates one shared instance on first call.
     */
    public static MicroSoftSttManager getInstance() {
        if (instance == null) {
            instance = new MicroSoftSttManager();
        }
        return instance;
    }

    /**
     * True when no language is stored yet, or when the given one is non-empty and differs. With
     * "en-US" stored, "zh-CN" gives true, while "" or null gives false, so an empty language never
     * forces a rebuild.
     */
    private boolean languageChanged(String srcLang) {
        if (TextUtils.isEmpty(srcLanguage)) {
            return true;
        } else if (!TextUtils.isEmpty(srcLang) && !srcLang.equals(srcLanguage)) {
            return true;
        }

        return false;
    }

    /**
     * The first run fires at once (delay 0), then every 180000 ms. callBack is read when the task
     * runs, so the current caller's callback is the one asked for a new token.
     */
    private void scheduleRefreshToken() {
        if (tokenTimer == null) {
            tokenTimer = new Timer();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onRenewToken();
                }
            }
        };
        tokenTimer.scheduleAtFixedRate(task, 0, 180 * 1000L);
    }


    /**
     * Cancelling any earlier timer keeps a single countdown. With ticks at 0 s, 1 s, …, the
     * counter goes from 120 down to 0 by the tick at 119 s, and stop() runs on the tick at 120 s
     * unless a write resets it first.
     */
    private void startSleepTimer() {
        CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        sleepTimer = new Timer();
        stopTask = new TimerTask() {
            @Override
            public void run() {
                Logger.INSTANCE.d(TAG, "timer task " + CURRENT_SLEEP_INTERVAL_TIME);
                if (CURRENT_SLEEP_INTERVAL_TIME > 0) {
                    CURRENT_SLEEP_INTERVAL_TIME--;
                } else {
                    Logger.INSTANCE.i(TAG, "stop in timer task");
                    stop();
                }
            }
        };
        sleepTimer.scheduleAtFixedRate(stopTask, 0, 1000);
    }

    /**
     * Null or empty chunks are skipped and do not reset the countdown. Any exception, including a
     * missing push stream before the first build, is only logged.
     */
    private void write(byte[] data) {
        try {
            if (data != null && data.length > 0) {
                pushAudioInputStream.write(data);
                CURRENT_SLEEP_INTERVAL_TIME = SLEEP_INTERVAL_TIME;
            }
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
        }
    }

    /**
     * False after stop(), which clears both the flag and the config.
     */
    public boolean hasToken() {
        return hasInited && null != mAzureConfig;
    }

    /**
     * Nothing changes unless both the token and the region are non-empty. The config is created on
     * first use, and a live recognizer gets the new token so the running session keeps
     * authenticating; the region is applied only when a new recognizer is built.
     */
    public void refreshToken(String token, String region) {
        Logger.INSTANCE.i(TAG, String.format(Locale.getDefault(), "refreshToken() hasToken = %b  region = %s", !TextUtils.isEmpty(token), region));
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(region)) {
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(region)) {
                if (mAzureConfig == null) {
                    mAzureConfig = new TransAzureConfig();
                }
                mAzureConfig.setToken(token);
                mAzureConfig.setRegion(region);
            }
            if (speechRecognizer != null) {
                speechRecognizer.setAuthorizationToken(token);
            }
        }
    }

    @Override
    public void registerSttLifeCycleCallback(STTLifeCycleCallback callback) {
        lifeCycleCallbacks.add(callback);
    }


    @Override
    public void unRegisterSttLifeCycleCallback(STTLifeCycleCallback callback) {
        lifeCycleCallbacks.remove(callback);
    }

    /**
     * Timers are cancelled first so that no countdown tick or token renewal fires during teardown.
     * Recognition stop is started but not awaited.
     */
    @Override
    public void stop() {
        if (hasInited) {
            Logger.INSTANCE.i(TAG, "stop() subtitle...");
        }
        try {
            if (task != null) {
                task.cancel();
                task = null;
            }

            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }

            if (tokenTimer != null) {
                tokenTimer.cancel();
                tokenTimer = null;
            }
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }

            if (pushAudioInputStream != null) {
                pushAudioInputStream.close();
            }

            if (speechRecognizer != null) {
                speechRecognizer.stopContinuousRecognitionAsync();
                speechRecognizer = null;
            }

            // Listeners hear onSTTStop only when a session was running, so calling stop() on an
            // idle manager is silent to them.
            if (hasInited) {
                for (STTLifeCycleCallback lifeCycleCallback : lifeCycleCallbacks) {
                    lifeCycleCallback.onSTTStop();
                }
            }
            this.callBack = null;
            // Clearing the config means translate() refuses to start again until refreshToken()
            // stores a new token and region.
            this.mAzureConfig = null;
            this.hasInited = false;
            this.uuid = null;
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG,"stopContinuousRecognitionAsync occurred error: "+e.getMessage());
        }

    }

    /**
     * The unlocked check avoids taking the lock for every chunk; the same check repeated inside
     * the lock lets only one of two concurrent callers build. A null or empty language skips the
     * build but still writes the chunk. A missing token or region returns before writing, so that
     * chunk is dropped.
     */
    @Override
    public void translate(String srcLanguage, byte[] data, STTCallBack callBack) {
        this.callBack = callBack;
        boolean validLang = !TextUtils.isEmpty(srcLanguage);
        boolean unInit = !hasInited;
        boolean languageChange = languageChanged(srcLanguage);
        Logger.INSTANCE.i(TAG, "validLang:" + validLang + " unInit:" + unInit + " languageChanged:" + languageChange);
        if (validLang && (unInit || languageChange)) {
            Logger.INSTANCE.i(TAG, "begin init...");
            if (mAzureConfig == null || TextUtils.isEmpty(mAzureConfig.getToken()) || TextUtils.isEmpty(mAzureConfig.getRegion())) {
                Logger.INSTANCE.e(TAG, "MSSTTManager init error: azure config is null !!!");
                return;
            }
            synchronized (this) {
                if (!TextUtils.isEmpty(srcLanguage)) {
                    if (!hasInited || languageChanged(srcLanguage)) {
                        response.setType(TransLuaConst.TRANS_MS_STT);
                        this.srcLanguage = srcLanguage;
                        this.transData = data;
                        final SpeechConfig config;
                        // A running session in another language ends first.
                        if (speechRecognizer != null) {
                            pushAudioInputStream.close();
                            speechRecognizer.stopContinuousRecognitionAsync();
                        }
                        // The stream format fixes the input as raw PCM at 16000 Hz, 16 bits per
                        // sample, one channel; audio in any other layout is misread.
                        pushAudioInputStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(16000, (short) 16, (short) 1));
                        AudioConfig audioInput = AudioConfig.fromStreamInput(pushAudioInputStream);
                        config = SpeechConfig.fromAuthorizationToken(mAzureConfig.getToken(), mAzureConfig.getRegion());
                        //要侦测的语言
                        config.setSpeechRecognitionLanguage(srcLanguage);

                        //启用口述模式
                        config.enableDictation();

                        //实例化
                        speechRecognizer = new SpeechRecognizer(config, audioInput);
                        Logger.INSTANCE.d(TAG, "add event listener ...");

                        // A final result reuses the id from its partial results so the caller can
                        // match them, and partEnd becomes true only when such an id existed. The
                        // response object is shared and reused, so fields such as an earlier error
                        // message stay set until something overwrites them.
                        speechRecognizer.recognized.addEventListener((s, e) -> {
                            if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                                final String strRecoLine = e.getResult().getText();
                                Logger.INSTANCE.d(TAG, "recognized Final result received: text = " + strRecoLine + "  resultId = " + uuid);
                                response.setResultId(uuid);
                                response.setResult(strRecoLine);
                                if (null != uuid){
                                    uuid = null;
                                    response.setPartEnd(true);
                                }

                            } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                                if (null != uuid){
                                    uuid = null;
                                }
                                response.setErrorMessage("Speech could not be recognized. no match ");
                            }

                            // The caller's callback, which stop() does not take from the events
                            // still due.
                            callBack.onComplete(response);
                        });
                        // The first partial result of an utterance creates a new id; each later
                        // partial result keeps it and sets partEnd to false.
                        speechRecognizer.recognizing.addEventListener((s, e) -> {
                            if (null == uuid) {
                                uuid = UUID.randomUUID().toString();
                            }
                            if (e.getResult().getReason() == ResultReason.NoMatch) {
                                Logger.INSTANCE.d(TAG, "Final result received: NOMATCH: Speech could not be recognized.");
                                response.setErrorMessage("Speech could not be recognizing. no match ");
                            } else if (e.getResult().getReason() == ResultReason.RecognizingSpeech) {
                                final String strRecoLine = e.getResult().getText();
                                Logger.INSTANCE.d(TAG, "recognizing Final result received: " + strRecoLine + "  uuid = " + uuid);
                                response.setResultId(uuid);
                                response.setResult(strRecoLine);
                                response.setPartEnd(false);
                            }
                            // The caller's callback, which stop() does not take from the events
                            // still due.
                            callBack.onComplete(response);
                        });
                        // Captured so that the cancel handler compares against this session's
                        // recognizer, not whichever one the field holds after a language switch.
                        final SpeechRecognizer sessionRecognizer = speechRecognizer;
                        speechRecognizer.canceled.addEventListener((s, e) -> {
                            Logger.INSTANCE.w(TAG, "you have canceled recognize by code : " + e.getErrorCode() + ", details: " + e.getErrorDetails());
                            // Only error cancellations tear the session down, and only while it
                            // is the current one. A cancel with NoError leaves it running.
                            if (e.getErrorCode() != CancellationErrorCode.NoError && speechRecognizer == sessionRecognizer) {
                                stop();
                            }
                        });

                        Logger.INSTANCE.d(TAG, "startContinuousRecognitionAsync ...");
                        //开始识别
                        try {
                            // Blocks while holding the lock until the service session has started.
                            // A failure is only printed, and setup carries on.
                            speechRecognizer.startContinuousRecognitionAsync().get();
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Listeners get onSTTStart only for the first build, not for a language
                        // switch, because hasInited is still true then.
                        if (!hasInited) {
                            for (STTLifeCycleCallback lifeCycleCallback : lifeCycleCallbacks) {
                                lifeCycleCallback.onSTTStart();
                            }
                        }

                        startSleepTimer();
                        this.hasInited = true;
                        scheduleRefreshToken();
                    }
                }
            }
        }
        // Runs on every call, including the one that built the session, so the chunk that started
        // recognition is also sent.
        write(data);
    }
}
