/*
 * Reads the per-device ANDROID_ID from secure settings. SuppressLint silences the
 * hardware-identifier lint check for this one read.
 */
package com.belvetec.ang.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceUtils {
    /**
     * The device's ANDROID_ID, which the account API takes as its imei, or "unknown" without one.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
}
