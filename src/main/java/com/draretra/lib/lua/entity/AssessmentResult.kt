/*
 * Holds a speech recognition result with pronunciation assessment as plain mutable fields nested
 * three levels deep: each NBest candidate has Words, and each word has Phonemes.
 * PronunciationAssessmentBean carries the scores and error type and is reused at the candidate,
 * word and phoneme levels. Every field defaults to null or zero, so an unset score looks the same
 * as a real zero.
 */
package com.draretra.lib.lua.entity

class AssessmentResult {
    var Id: String? = null
    var DisplayText: String? = null
    /**
     * Null when unset. Candidates keep their list order, and nothing here sorts them by
     * Confidence.
     */
    var NBest: java.util.ArrayList<NBestBean>? = null
    var RecognitionStatus: String? = null
    var Duration: Double = 0.0
    var Offset: Double = 0.0

    class NBestBean {
        var Confidence: Float = 0f
        var Words: java.util.ArrayList<WordBean>? = null
        var PronunciationAssessment: PronunciationAssessmentBean? = null

        override fun toString(): String {
            return "NBestBean(Confidence=$Confidence, PronunciationAssessment=$PronunciationAssessment, Words=$Words)"
        }
    }

    class PronunciationAssessmentBean {
        var AccuracyScore: Double = 0.0
        var FluencyScore: Double = 0.0
        var CompletenessScore: Double = 0.0
        var PronScore: Double = 0.0
        var ErrorType: String? = null

        override fun toString(): String {
            return "PronunciationAssessmentBean(AccuracyScore=$AccuracyScore, FluencyScore=$FluencyScore, CompletenessScore=$CompletenessScore, PronScore=$PronScore, ErrorType=$ErrorType)"
        }
    }

    class PhonemeBean {
        var Phoneme: String? = null
        var PronunciationAssessment: PronunciationAssessmentBean? = null

        override fun toString(): String {
            return "PhonemeBean(Phoneme=$Phoneme, pronunciationAssessment=$PronunciationAssessment)"
        }
    }

    class WordBean {
        var Word: String? = null
        var PronunciationAssessment: PronunciationAssessmentBean? = null
        var Phonemes: java.util.ArrayList<PhonemeBean>? = null

        override fun toString(): String {
            return "WordBean(word=$Word, PronunciationAssessment=$PronunciationAssessment, Phonemes=$Phonemes)"
        }
    }

    /**
     * Prints only Id, DisplayText and NBest, leaving RecognitionStatus, Duration and Offset out of
     * the log string.
     */
    override fun toString(): String {
        return "AssessmentResult(Id=$Id, DisplayText=$DisplayText, NBest=$NBest)"
    }
}
