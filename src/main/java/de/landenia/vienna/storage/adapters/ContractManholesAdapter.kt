/*
 * Converts a map of Long keys to Manhole. An entry with a negative key is written as just its
 * manhole's id when that id is non-negative, and every other entry is written as a full object.
 * Reading resolves each bare number by looking it up among the keys of the full entries.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import de.landenia.vienna.storage.ApiMapper
import de.landenia.vienna.storage.Manhole

/**
 * Writes manholes under negative keys as references to their id and resolves such references when reading
 */
object ContractManholesAdapter : JsonAdapter<Map<Long, Manhole>>() {
  /**
   * This is lazy, so ApiMapper.moshi is first touched on use, and nonNull rejects a manhole given
   * as JSON null.
   */
  private val manholeMapper by lazy { ApiMapper.moshi.adapter(Manhole::class.java).nonNull() }

  override fun toJson(writer: JsonWriter, @ContractManholes value: Map<Long, Manhole>?) {
    when (value) {
      null -> writer.nullValue()
      else -> writer.apply {
        beginObject()
        value.forEach { (key, manhole) ->
          name(key.toString())
          // Example: key -1 holding a manhole with id 7 is written as "-1": 7. Reading can resolve
          // that only if key 7 holds a full object.
          if (key < 0 && manhole.id >= 0) {
            value(manhole.id)
          } else {
            manholeMapper.toJson(writer, manhole)
          }
        }
        endObject()
      }
    }
  }

  @ContractManholes
  override fun fromJson(reader: JsonReader): Map<Long, Manhole>? {
    when (reader.peek()) {
      JsonReader.Token.NULL -> return reader.nextNull()
      else -> Unit
    }

    val objects = mutableMapOf<Long, Manhole>()
    val references = mutableMapOf<Long, Long>()

    reader.beginObject()
    // Loops while the next token is a name, so it stops at the closing brace.
    while (reader.peek() == JsonReader.Token.NAME) {
      val key = reader.nextName().toLong()
      if (reader.peek() == JsonReader.Token.NUMBER) {
        references[key] = reader.nextLong()
      } else {
        objects[key] = manholeMapper.fromJson(reader)!!
      }
    }
    reader.endObject()

    // Each reference must name a key of a full entry, or reading fails with JsonDataException. A
    // resolved entry shares the very Manhole instance of its target.
    val newReferenced = references.mapValuesTo(mutableMapOf()) { (key, value) ->
      objects[value] ?: throw JsonDataException("Missing reference $value for entry $key")
    }
    return objects + newReferenced
  }

}
