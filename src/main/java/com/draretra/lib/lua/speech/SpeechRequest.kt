/*
 * Collects the language, audio stream and format through chained setters, then builds the given
 * ISTask subclass by reflection and runs it.
 */
package com.draretra.lib.lua.speech

import com.draretra.lib.lua.entity.TranslateResponse
import java.io.InputStream

/**
 * Builds a speech task of the given class on the audio, gives it its format and credentials, and
 * runs it.
 */
class SpeechRequest {
    private var language: String = ""
    private var voiceStream: InputStream? = null
    /**
     * Audio is taken as 16 kHz mono unless the setters say otherwise.
     */
    private var sampleRate = 16000
    private var channel = 1

    fun setLanguage(language: String): SpeechRequest = apply { this.language = language }

    fun setVoiceStream(voiceStream: InputStream): SpeechRequest = apply { this.voiceStream = voiceStream }

    fun setSampleRate(sampleRate: Int): SpeechRequest = apply { this.sampleRate = sampleRate }

    fun setChannel(channel: Int): SpeechRequest = apply { this.channel = channel }

    /**
     * The task class needs a public (String, InputStream) constructor, or getConstructor throws.
     * voiceStream is passed as null if setVoiceStream was never called. The task gets its format
     * first, then its credentials, and only then runs request().
     */
    fun request(task: Class<out ISTask>, stsCallback: IStsCallback): TranslateResponse {
        val instance = task.getConstructor(String::class.java, InputStream::class.java).newInstance(language, voiceStream)
        instance.setParam(channel, sampleRate)
        instance.stsToken(stsCallback)
        return instance.request()
    }
}
