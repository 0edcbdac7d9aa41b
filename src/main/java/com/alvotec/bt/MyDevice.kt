/*
 * Keeps one random UUID in the "device" preferences; apply saves in the background but updates the
 * in-memory copy at once, so the next call reads the same id.
 */
package com.alvotec.bt

import android.content.Context
import java.util.UUID

object MyDevice {
    /**
     * One id for this install: made on first use and kept in the app's preferences.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
    }
}
