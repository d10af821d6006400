package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * @see CompatTimeEntryMessage
 */
object CompatTimeEntryMessageAdapter {
  @FromJson @CompatTimeEntryMessage
  fun fromJson(value: String?) = value.orEmpty()
  @ToJson fun toJson(@CompatTimeEntryMessage value: String) = value
}
