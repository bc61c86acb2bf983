/*
 * Bundles local parameters, Lua task targets and an engine config string, all optional.
 */
package com.draretra.lib.lua.entity

data class TransParamConfig(
    val local_param: TransLocalParam? = null,
    val lua: TransTargetTranslate? = null,
    val engineConfig: String? = null,

    )
