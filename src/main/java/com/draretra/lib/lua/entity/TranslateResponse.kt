/*
 * Mutable result container whose nullable fields start empty and are assigned by callers. append
 * builds result up from text pieces, and toString lists most fields.
 */
package com.draretra.lib.lua.entity

import java.io.File

class TranslateResponse {

    var url:String?=null

    var file: File?=null

    var type:Int?=null

    var fileMD5:String?=null

    var engine:String?=null

    var srcLanguage:String?=null

    var targetLang:String?=null

    var result:String?=null

    var partEnd:Boolean=false

    var resultId:String?=null//结果id

    var transLimit:String?=null//传给服务的字

    var srcTransLit:String?=null//移软返回的原文音标

    var errorMessage:String?=null

    /**
     * LinkedHashMap keeps its Long-keyed entries in the order they were put.
     */
    var wordBoundary:LinkedHashMap<Long,TransWordBoundary>?=null

    var isCached:Boolean=false//是否使用了缓存结果

    var code:Int=0//识别错误码

    var audioType:String?=null

    var audioData:ByteArray?=null

    var luaResult:String?=null//原始返回字段

    var assessment:AssessmentResult?=null

    //评分的结果字段
    var assessmentStr : String ?= null

    //评分时间
    var assessmentTime : Double = 0.0

    //是否支持音译
    var supportTranslit : Boolean = true

    /**
     * Concatenates onto result and starts it from text when it is still null, so "ab" followed by
     * append("c") gives "abc".
     */
    fun append(text:String){
        if (this.result==null){
            this.result = text
        }else{
            this.result += text
        }
    }

    /**
     * Prints the audioData contents via contentToString rather than the array reference. It leaves
     * out assessmentStr, assessmentTime and supportTranslit.
     */
    override fun toString(): String {
        return "TranslateResponse(url=$url, file=$file, type=$type, fileMD5=$fileMD5, engine=$engine, srcLanguage=$srcLanguage, targetLang=$targetLang, result=$result, partEnd=$partEnd, resultId=$resultId, transLimit=$transLimit, srcTransLit=$srcTransLit, errorMessage=$errorMessage, wordBoundary=$wordBoundary, isCached=$isCached, code=$code, audioType=$audioType, audioData=${audioData?.contentToString()}, luaResult=$luaResult, assessmentResult=$assessment)"
    }

}
