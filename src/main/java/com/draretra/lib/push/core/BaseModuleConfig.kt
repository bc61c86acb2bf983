/*
 * Base type that RouterManager instantiates by reflection and hands the Application through
 * onCreate.
 */
package com.draretra.lib.push.core

import android.app.Application

abstract class BaseModuleConfig {
    abstract fun onCreate(application: Application)
}
