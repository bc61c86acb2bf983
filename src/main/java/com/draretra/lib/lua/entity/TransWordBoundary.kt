/*
 * Mutable holder of three nullable Long offsets for one word boundary, all null until set.
 */
package com.draretra.lib.lua.entity

class TransWordBoundary {

    var audioOffset:Long ?=null

    var wordLength:Long?=null

    var textOffset:Long?=null

    override fun toString(): String {
        return "TransWordBoundary(audioOffset=$audioOffset, wordLength=$wordLength, textOffset=$textOffset)"
    }
}
