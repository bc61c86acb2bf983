package com.draretra.lib.lua.core

import com.draretra.lib.lua.azure.msstt.MicroSoft4PronAssess
import java.io.FileInputStream

fun requestVoiceTest(language: String,text: String,voicePath: String,serviceScenario: String, callback: (String) -> Unit) {
    // Taken before the session starts, so the tracked duration includes setup.
    val start = System.currentTimeMillis()
    val microSoft4PronAssess = MicroSoft4PronAssess()
    microSoft4PronAssess.startPron(text, language, VoiceTestRecognizerCallBack(start,serviceScenario,callback))
    var fis: FileInputStream? = null
    try {
        fis = FileInputStream(voicePath)
        microSoft4PronAssess.assess(fis)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Runs on every path; fis is still null if opening the file failed. Stop ends the audio,
        // so the session ends and the callback hears of it, with an error when nothing was read.
        microSoft4PronAssess.stop()
        fis?.close()
    }

}
