/*
 * Holds two small helpers that return a default instead of throwing: an empty string for an
 * unreadable asset, and 0 for text that is not an integer.
 */
package com.belvetec.ang.util

import android.content.Context
import android.util.Log

object Utils {
    /**
     * Reads an asset as UTF-8 text. A missing or unreadable asset gives an empty string.
     */
    fun readTextFromAssets(context: Context, fileName: String): String {
        return try {
            context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.e("Utils", "readTextFromAssets failed: $fileName", e)
            ""
        }
    }

    /**
     * Parses a trimmed decimal integer. Anything unparsable gives 0.
     */
    fun parseInt(str: String?): Int = str?.trim()?.toIntOrNull() ?: 0
}
