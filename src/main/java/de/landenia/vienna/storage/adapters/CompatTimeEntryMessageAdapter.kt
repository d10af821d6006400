package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

/**
 * @see CompatTimeEntryMessage
 */
object CompatTimeEntryMessageAdapter {
  // Takes the reader, as Moshi can't see Kotlin's nullable String and would give null for a JSON null.
  @FromJson @CompatTimeEntryMessage
  fun fromJson(reader: JsonReader) =
    (if (reader.peek() == JsonReader.Token.NULL) reader.nextNull<String>() else reader.nextString()).orEmpty()
  @ToJson fun toJson(@CompatTimeEntryMessage value: String) = value
}
