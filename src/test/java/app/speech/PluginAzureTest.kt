/*
 * Drives the plug-in through its method channel, started with speech_to_text and text_to_speech,
 * and checks that the speech jobs report azure as their service engine. It covers synthesis and
 * reuse of its audio file, recognition of audio files, and the voice test of a file with its error
 * codes. It also covers scripted and spontaneous microphone assessment, stopping a running
 * capture, and the word boundaries of a synthesis. Device supplies the microphone audio or the
 * audio file each test uses, and json turns each reply map into a JSONObject for lookups.
 */
package app.speech

import android.media.AudioRecord
import com.draretra.lib.lua.azure.assessment.AssessmentErrorCode
import com.draretra.lib.lua.core.EngineSTSHelper
import com.draretra.lib.lua.core.StsData
import com.draretra.lib.lua.core.TranslationApi
import examples.Device
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The plug-in's speech jobs on the Azure path (the server's config puts speech on azure). */
@RunWith(RobolectricTestRunner::class)
class PluginAzureTest {
    private val dart = DartSide.started("speech_to_text", "text_to_speech")

    /**
     * This is an unchecked cast, so a reply that isn't a map, such as an error string, throws
     * ClassCastException here.
     */
    private fun json(reply: Any?) = JSONObject(reply as Map<*, *>)

    @Test
    fun ttsSynthesisesThroughAzureAndCachesIt() {
        fun tts(text: String): File {
            // The voiceRate of 1.0 is sent along with the text and language. Every reply must have
            // code 0 and an azure track before its audio path is returned.
            val reply = json(dart.call("tts", mapOf("text" to text, "targetLang" to "en", "voiceRate" to 1.0)))
            assertEquals(reply.toString(), 0, reply.getInt("code"))
            assertEquals("azure", reply.getJSONObject("track").getString("service_engine"))
            return File(reply.getJSONObject("data").getString("audio"))
        }
        val short = tts("hello world")
        // A WAV file starts with the four ASCII bytes RIFF.
        assertEquals("RIFF", String(short.readBytes(), 0, 4))
        val modified = short.lastModified()
        // A second synthesis of the same text must return the same file unchanged. The 20 ms sleep
        // lets a rewrite show up as a later modification time.
        Thread.sleep(20)
        assertEquals(short, tts("hello world"))
        assertEquals(modified, short.lastModified())
    }

    @Test
    fun sttRecognisesAnAudioFileThroughAzure() {
        val file = File(dart.controller.get().cacheDir, "hello.wav")
        file.writeBytes(DartSide.speech("hello big world"))
        Device.audioFile(file.path)
        val reply = json(dart.call("stt", mapOf("audioPath" to file.path, "targetLang" to "en")))
        assertEquals(reply.toString(), "lalala lala lalala", reply.getJSONObject("data").getString("text"))
        assertEquals("azure", reply.getJSONObject("track").getString("service_engine"))

        // a recording that starts with six seconds of silence: the words after it are heard
        val speech = DartSide.speech("hello big world")
        val silenceFirst = File(file.parent, "late.wav")
        // Keeps the 44-byte header in front, then inserts 6 × 32000 = 192000 zero bytes, which is
        // six seconds at 32000 bytes per second, before the PCM of the words.
        silenceFirst.writeBytes(speech.copyOfRange(0, 44) + ByteArray(6 * 32000) + speech.copyOfRange(44, speech.size))
        Device.audioFile(silenceFirst.path)
        val late = json(dart.call("stt", mapOf("audioPath" to silenceFirst.path, "targetLang" to "en")))
        assertEquals(late.toString(), "lalala lala lalala", late.getJSONObject("data").getString("text"))
    }

    /**
     * Each call overwrites the same voice.wav in the cache directory with the synthesised text.
     */
    private fun wav(text: String) = File(dart.controller.get().cacheDir, "voice.wav").apply { writeBytes(DartSide.speech(text)) }

    @Test
    fun voiceTestAssessesARecordedFile() {
        val file = wav("hello big world")
        val reply = json(dart.call("voiceTestRecognizer", mapOf("voicePath" to file.path, "targetLang" to "en-US", "text" to "hello big world")))
        assertEquals(reply.toString(), 0, reply.getJSONObject("data").getInt("code"))
        // The text field is itself a JSON string, so it is parsed again to reach the first NBest
        // hypothesis.
        val best = JSONObject(reply.getJSONObject("data").getString("text")).getJSONArray("NBest").getJSONObject(0)
        assertEquals("hello big world", best.getString("Lexical"))
        assertEquals(100.0, best.getJSONObject("PronunciationAssessment").getDouble("CompletenessScore"), 0.0)

        // Each missing argument gets its own code: no voicePath gives -3, no targetLang -4, no
        // text -2, and a path to no file -5.
        assertEquals("error -3", dart.call("voiceTestRecognizer", mapOf("targetLang" to "en-US", "text" to "a")))
        assertEquals("error -4", dart.call("voiceTestRecognizer", mapOf("voicePath" to file.path, "text" to "a")))
        assertEquals("error -2", dart.call("voiceTestRecognizer", mapOf("voicePath" to file.path, "targetLang" to "en-US")))
        assertEquals("error -5", dart.call("voiceTestRecognizer", mapOf("voicePath" to file.path + "x", "targetLang" to "en-US", "text" to "a")))
    }

    @Test
    fun microphoneAssessmentScriptedAndSpontaneous() {
        Device.microphone(Device.Wav.read(wav("good morning")))
        val scripted = json(dart.call("recognizeFromMicroPhone", mapOf("text" to "good morning", "targetLang" to "en-US")))
        // A scripted assessment must have told the Dart side startRecognize while it captured.
        assertTrue(dart.platformCalls.any { it.method == "startRecognize" })
        assertEquals(scripted.toString(), 0, scripted.getInt("code"))
        val data = scripted.getJSONObject("data")
        assertEquals("RIFF", String(File(data.getString("voicePath")).readBytes(), 0, 4))
        assertTrue(data.getString("assessment"), data.getString("assessment").contains("good"))

        // Without text the assessment is spontaneous. It still succeeds, and its reply carries the
        // recognised words.
        val spontaneous = json(dart.call("recognizeFromMicroPhone", mapOf("targetLang" to "en-US")))
        assertEquals(spontaneous.toString(), 0, spontaneous.getInt("code"))
        assertTrue(spontaneous.toString(), spontaneous.toString().contains("lala"))
    }

    @Test
    fun aFailedAssessmentKeepsItsRecordingAsAWav() {
        Device.microphone(Device.Wav.read(wav("hello")))
        // Installs a voice_evaluation key whose strings are empty, stamped with the current time.
        // With that key the assessment must end with the CANCEL code.
        EngineSTSHelper.activeApiKey("voice_evaluation", StsData(600, "", "", "").apply { requestTime = System.currentTimeMillis() })
        val reply = try {
            json(dart.call("recognizeFromMicroPhone", mapOf("text" to "hello", "targetLang" to "en-US")))
        } finally {
            // expired: the next assessment asks the server again
            EngineSTSHelper.activeApiKey("voice_evaluation", StsData(0, "", "", ""))
        }
        assertEquals(reply.toString(), AssessmentErrorCode.CANCEL.code, reply.getInt("code"))
        // Takes the newest audio_assessment_ file anywhere under the cache directory, since more
        // than one may exist. maxBy throws if there is none.
        val saved = dart.controller.get().cacheDir.walk().filter { it.name.startsWith("audio_assessment_") }.maxBy { it.lastModified() }
        assertEquals("RIFF", String(saved.readBytes(), 0, 4))
    }

    @Test
    fun stopRecognizeEndsARunningCapture() {
        // a microphone that keeps hearing speech
        Device.microphone(Device.Wav.read(wav("hello big world ".repeat(4))))
        // Call returns a pending reply that is awaited later, so the capture keeps running while
        // stopRecognize is sent.
        val assessment = dart.Call("recognizeFromMicroPhone", mapOf("text" to "hello big world ".repeat(4), "targetLang" to "en-US"))
        assertTrue(dart.until { dart.platformCalls.any { it.method == "startRecognize" } })
        // Lets 1500 ms of the repeated speech be heard before the stop.
        dart.until(1500) { false }
        val microphone = Device.lastRecord!!

        // stopRecognize replies null, and the recorder must already be released when it returns.
        assertEquals(null, dart.call("stopRecognize"))
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.state)
        // the reply assesses what was heard until the stop
        val heard = json(assessment.await()).getJSONObject("data").getJSONObject("assessment").getString("DisplayText")
        // The heard text must be a prefix of the twelve spoken words and shorter than all twelve,
        // which shows the capture ended early.
        assertTrue(heard, "hello big world ".repeat(4).startsWith(heard) && heard.split(" ").size < 12)
    }

    @Test
    fun wordBoundariesOfTheSynthesis() {
        val handler = runBlocking { TranslationApi.askConfig() }!!
        val boundaries = handler.getWordBoundaryCacheMap("hello big world", "en")!!.values.toList()
        // These are offsets into "hello big world": "hello" at 0 with length 5, "big" at 6 with
        // length 3, and "world" at 10 with length 5.
        assertEquals(listOf(0L, 6L, 10L), boundaries.map { it.textOffset })
        assertEquals(listOf(5L, 3L, 5L), boundaries.map { it.wordLength })
        // 100 ms lead, then 250 ms + 100 ms for "hello"
        assertEquals(listOf(100L, 450L, 700L), boundaries.map { it.audioOffset })
    }
}
