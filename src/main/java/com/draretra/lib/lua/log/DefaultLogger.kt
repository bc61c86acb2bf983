package com.draretra.lib.lua.log

// Relies entirely on the default implementations provided by ILogger.
class DefaultLogger : ILogger
