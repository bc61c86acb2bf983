package com.draretra.lib.lua.entity

/**
 * Local parameters of a TransParamConfig.
 */
class TransLocalParam
