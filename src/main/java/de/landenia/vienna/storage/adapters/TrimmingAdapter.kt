/*
 * Trimming-qualified strings lose leading and trailing whitespace when read from JSON; writing
 * leaves them unchanged.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

object TrimmingAdapter {

    @FromJson
    @Trimming
    fun fromJson(s: String) = s.trim()

    @ToJson
    fun toJson(@Trimming s: String) = s
}
