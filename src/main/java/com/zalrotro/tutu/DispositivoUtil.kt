/*
 * Returns a stable device identifier: the value cached in the TUTU preferences, otherwise
 * ANDROID_ID, or a random UUID when that is blank or unreadable. The result is saved so that later
 * calls return the same value.
 */
package com.zalrotro.tutu

import android.content.Context
import android.provider.Settings
import java.util.UUID

object DispositivoUtil {

    fun obtenerId(context: Context): String {
        val prefs = context.getSharedPreferences("TUTU", Context.MODE_PRIVATE)
        prefs.getString("dispositivo_id", null)?.let { return@obtenerId it }

        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }

        val id = if (androidId.isNullOrBlank()) UUID.randomUUID().toString() else androidId
        prefs.edit().putString("dispositivo_id", id).apply()
        return id
    }
}
