package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * @see CompatManholeSkipDate
 */
object CompatManholeSkipDateAdapter {
  @ToJson fun toJson(@CompatManholeSkipDate value: Long) = value.toString()
  /**
   * A null or non-numeric string reads as 0 rather than failing.
   */
  @FromJson @CompatManholeSkipDate fun fromJson(value: String?) = value?.toLongOrNull() ?: 0L
}
