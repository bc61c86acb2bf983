/*
 * Default Azure voice settings per language: the locale for xml:lang, the voice, the speaking
 * style, and speed and pitch multipliers around 1.0. AzureHandler turns the speed into an SSML
 * rate of (speed-1)*100 percent and the pitch into (pitch-1)*50 percent. ES at speed 0.65 gives
 * about -35%, and TR at pitch 1.14 gives about +7%.
 */
package com.draretra.lib.lua.azure

enum class AzureVoiceStyle(
    val country: String,
    val voice: String,
    val style: String,
    val speakSpeed: Double,
    val pitch: Double
) {
    AR(country = "ar-EG", voice = "ar-EG-ShakirNeural", style = "general", speakSpeed = 0.85, pitch = 0.88),
    ZH(country = "zh-CN", voice = "zh-CN-XiaoxiaoNeural", style = "general", speakSpeed = 0.9, pitch = 1.0),
    EN(country = "en-US", voice = "en-US-GuyNeural", style = "general", speakSpeed = 0.9, pitch = 1.08),
    FR(country = "fr-FR", voice = "fr-FR-DeniseNeural", style = "general", speakSpeed = 0.8, pitch = 1.0),
    DE(country = "de-DE", voice = "de-DE-ConradNeural", style = "general", speakSpeed = 0.8, pitch = 1.0),
    IT(country = "it-IT", voice = "it-IT-IsabellaNeural", style = "general", speakSpeed = 0.82, pitch = 1.0),
    JA(country = "ja-JP", voice = "ja-JP-NanamiNeural", style = "general", speakSpeed = 0.85, pitch = 1.0),
    KO(country = "ko-KR", voice = "ko-KR-SunHiNeural", style = "general", speakSpeed = 0.75, pitch = 1.0),
    PT(country = "pt-BR", voice = "pt-BR-FranciscaNeural", style = "general", speakSpeed = 0.75, pitch = 0.94),
    RU(country = "ru-RU", voice = "ru-RU-SvetlanaNeural", style = "general", speakSpeed = 0.82, pitch = 1.0),
    ES(country = "es-ES", voice = "es-ES-AlvaroNeural", style = "general", speakSpeed = 0.65, pitch = 1.0),
    TR(country = "tr-TR", voice = "tr-TR-EmelNeural", style = "general", speakSpeed = 0.70, pitch = 1.14);
}
