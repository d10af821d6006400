/*
 * Moshi adapter that writes StringToLong-qualified Long values as JSON strings and parses them
 * back.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

object StringToLongAdapter {

    @ToJson
    fun toJson(@StringToLong l: Long): String {
        return l.toString()
    }

    @FromJson
    @StringToLong
    fun fromJson(l: String): Long {
        // Blank or non-numeric text yields 0; for example "12x" becomes 0.
        return if (l.isBlank()) 0 else l.toLongOrNull() ?: 0
    }
}
