package com.draretra.lib.lua.utils

import java.util.Calendar

object TransDiskCache {

    var kvCacheModel = KVCacheModel( "lua_disk_cache")

    /**
     * key 含 "weapon" 时加上当天日期前缀
     */
    private fun exchangeDateKey(key: String): String {
        var rkey = key
        // Any key containing "weapon" gets the current day's prefix, so it is found only on the
        // day it was written.
        if (rkey.contains("weapon")) {
            val now = Calendar.getInstance()
            // Calendar.MONTH is zero-based; month and day are padded to two digits, so each date
            // has its own prefix: day 3 of the first month adds "0003" after the year.
            rkey = "%d%02d%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)) + "-" + rkey
            Logger.i("TransDiskCache","exchangeDateKey key:$rkey")
        }
        return rkey
    }


    fun existsKey(key: String): Boolean {
        Logger.d("LuaBridge-","existsKey() key:$key ")
        return kvCacheModel.containKey(exchangeDateKey(key))
    }


    fun readFromDisk(key: String): String {
        Logger.d("LuaBridge-","readFromDisk() key:$key ")
        // A missing key reads as "", the same as a stored empty string; existsKey tells them
        // apart.
        return kvCacheModel.decodeString(exchangeDateKey(key),"")
    }

    /**
     * 删除缓存
     */
    fun removeCache(key: String) {
        Logger.d("LuaBridge-","removeCache() key:$key ")
        kvCacheModel.removeKey(exchangeDateKey(key))
    }

    fun writeToDisk(key: String, value: String): Boolean {
        Logger.d("LuaBridge-","writeToDisk() key:$key value:$value")
        return kvCacheModel.encode(exchangeDateKey(key), value)
    }



}
