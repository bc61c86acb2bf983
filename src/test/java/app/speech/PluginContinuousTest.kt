/*
 * Tests continuous recognition and continuous assessment through the plug-in channel, against a
 * microphone scripted in init with two utterances. Starting recognition alone hears nothing until
 * resume. Pause holds back events and stop releases the session so that a new start is accepted.
 * Assessment sends numbered events to Dart. Its stop, its cancel, or a stop that races the start
 * each decide what is returned and whether the recording is kept. Events are read from dart.events
 * and filtered by their event name.
 */
package app.speech

import com.draretra.lib.lua.core.EngineSTSHelper
import com.draretra.lib.lua.core.StsData
import examples.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Continuous recognition and continuous assessment from the microphone. */
@RunWith(RobolectricTestRunner::class)
class PluginContinuousTest {
    private val dart = DartSide.started()

    /**
     * Runs for each test instance before its test, so every test's microphone plays the same two
     * utterances.
     */
    init {
        // two utterances: a second of silence between them
        val first = DartSide.speech("hello big world")
        val second = DartSide.speech("good morning")
        // Both clips lose their 44-byte headers before they are joined. Only the first clip's
        // header is put back in front of the joined PCM.
        val pcm = first.copyOfRange(44, first.size) + ByteArray(32000) + second.copyOfRange(44, second.size)
        Device.microphone(Device.Wav(first.copyOfRange(0, 44) + pcm))
    }

    /**
     * Keeps the events whose "event" entry equals name. An event that isn't a map would throw on
     * the cast.
     */
    private fun events(name: String) = dart.events.map { it as Map<*, *> }.filter { it["event"] == name }

    @Test
    fun recognitionStartsOnResumeAndReportsEachUtterance() {
        assertEquals(null, dart.call("startContinuousRecognition", mapOf("targetLang" to "en-US")))
        // While one session runs, a second start of either kind is refused with error -21.
        assertEquals("error -21", dart.call("startContinuousRecognition", mapOf("targetLang" to "en-US")))
        assertEquals("error -21", dart.call("startContinuousAssessment", mapOf("targetLang" to "en-US", "sessionId" to "s")))
        // Waits out a second: without resume, no utterance may be reported.
        dart.until(1000) { false }
        assertTrue(events("onRecognized").isEmpty())

        assertEquals(null, dart.call("resumeContinuousRecognition"))
        assertTrue(dart.until { events("onRecognized").size == 1 })
        assertEquals("RecognizedSpeech", events("onRecognized")[0]["reason"])
        assertTrue(events("onStart").isNotEmpty())
        assertTrue(events("onRecognizing").any { it["text"] == "lalala lala" })

        // paused past the time the second utterance takes: nothing is heard, until resumed
        assertEquals(null, dart.call("pauseContinuousRecognition"))
        // Counts the interim events at the pause, so that any heard during the wait would change
        // the count.
        val heard = events("onRecognizing").size
        dart.until(3000) { false }
        assertEquals(heard, events("onRecognizing").size)
        assertEquals(1, events("onRecognized").size)
        assertEquals(null, dart.call("resumeContinuousRecognition"))
        assertTrue(dart.until { events("onRecognized").size == 2 })
        // The second utterance is reported only after resume, with its own text after the first.
        assertEquals(listOf("lalala lala lalala", "lalala lalalala"), events("onRecognized").map { it["text"] })

        assertEquals(null, dart.call("stopContinuousRecognition"))
        // released: a new one may start
        assertEquals(null, dart.call("startContinuousRecognition", mapOf("targetLang" to "en-US")))
        assertEquals(null, dart.call("stopContinuousRecognition"))
    }

    @Test
    fun assessmentRecordsScoresAndStops() {
        val started = dart.call("startContinuousAssessment", mapOf("targetLang" to "en-US", "sessionId" to "s1")) as Map<*, *>
        assertEquals(mapOf("sessionId" to "s1", "status" to "started"), started)
        // Waits until both utterances have produced onRecognized assessment events on the platform
        // channel.
        assertTrue(dart.until { dart.platformCalls.count { it.method == "continuousPronAssessmentEvent" && it.argument<String>("event") == "onRecognized" } == 2 })
        val first = dart.platformCalls.first { it.method == "continuousPronAssessmentEvent" }
        // Sequence numbers start at 1. The value is read through Number so that the check holds
        // whether it arrives as an Int or a Long.
        assertEquals(1L, (first.argument<Any>("sequence") as Number).toLong())

        val result = dart.call("stopContinuousAssessment") as Map<*, *>
        // The final transcript joins both utterances with a space.
        assertEquals("lalala lala lalala lalala lalalala", result["finalTranscript"])
        assertEquals("success", result["assessmentStatus"])
        assertEquals("stop", result["reason"])
        assertTrue(File(result["audioPath"] as String).exists())
        assertTrue((result["assessment"] as Map<*, *>).containsKey("Words"))
        assertTrue(events("onStop").isNotEmpty())
    }

    @Test
    fun cancelledAssessmentDeletesItsRecording() {
        dart.call("startContinuousAssessment", mapOf("targetLang" to "en-US", "sessionId" to "s2"))
        assertTrue(dart.until { dart.platformCalls.any { it.method == "continuousPronAssessmentEvent" && it.argument<String>("event") == "onRecognized" } })
        // The files are listed before the cancel, and the same File objects are checked with
        // exists afterwards.
        val recordings = dart.controller.get().cacheDir.listFiles { f -> f.name.startsWith("continuous_assessment") }!!
        assertTrue(recordings.isNotEmpty())
        assertEquals(null, dart.call("cancelContinuousAssessment"))
        assertTrue(recordings.none { it.exists() })
        assertEquals("cancel", events("onStop").last()["reason"])
        // After a cancel, recognition can start again: its reply is not an error string.
        assertFalse(dart.call("startContinuousRecognition", mapOf("targetLang" to "en-US")) is String)
    }

    @Test
    fun aStopDuringTheStartOpensNothing() {
        Device.lastRecord = null
        // The start is left pending, so the stop is sent while it is still under way.
        val start = dart.Call("startContinuousAssessment", mapOf("targetLang" to "en-US", "sessionId" to "s3"))
        // A stop during the start reports an empty assessment, and the start itself then fails
        // with -1.
        assertEquals("empty", (dart.call("stopContinuousAssessment") as Map<*, *>)["assessmentStatus"])
        assertEquals("error -1", start.await())
        dart.until(1000) { false }
        // Even a second later, no AudioRecord was created.
        assertEquals(null, Device.lastRecord)
    }

    @Test
    fun aFailedStartLetsALaterStartThrough() {
        val gone = DartSide.server()
        assertEquals(true, dart.setUp(gone))
        // Clears the default key to zero values, so the start must ask the server, which is
        // stopped.
        EngineSTSHelper.activeApiKey("default", StsData(0, "", "", ""))
        gone.stop()
        assertEquals("error -1", dart.call("startContinuousRecognition", mapOf("targetLang" to "en-US")))
        // A second identical start also gives -1 and not -21, so the failed start left no session
        // behind.
        assertEquals("error -1", dart.call("startContinuousRecognition", mapOf("targetLang" to "en-US")))
    }
}
