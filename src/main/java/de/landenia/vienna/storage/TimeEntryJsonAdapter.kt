/*
 * Converts TimeEntry to and from JSON objects keyed zeit, message, latitude, longitude and reason,
 * using delegate adapters built once from the given Moshi. fromJson accepts keys in any order and
 * skips unknown ones. It records in a bit mask which defaulted coordinates appeared. With both
 * coordinates present it calls the constructor directly; otherwise it reflects Kotlin's
 * default-argument constructor, cached in constructorRef. toJson writes all five keys in a fixed
 * order.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import de.landenia.vienna.storage.adapters.CompatTimeEntryMessage

import java.lang.reflect.Constructor

/**
 * JSON adapter for [TimeEntry].
 */
class TimeEntryJsonAdapter(moshi: Moshi) : JsonAdapter<TimeEntry>() {
    /**
     * selectName returns a name's index in this list, so the order must match the branch numbers
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "zeit",
        "message",
        "latitude",
        "longitude",
        "reason",
    )
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "timestamp")
    // The qualifier is read back from this field by name.
    @field:CompatTimeEntryMessage
    private val stringAtCompatTimeEntryMessageAdapter = moshi.adapter<String>(
        String::class.java,
        Types.getFieldJsonQualifierAnnotations(javaClass, "stringAtCompatTimeEntryMessageAdapter"),
        "message",
    )
    /**
     * Lat and lng share this one adapter.
     */
    private val doubleAdapter = moshi.adapter<Double>(Double::class.java, emptySet(), "lat")
    private val listOfStringAdapter = moshi.adapter<List<String>>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "reason",
    )

    /**
     * Volatile so a constructor cached by one thread is seen by others; concurrent first calls may
     * each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<TimeEntry>? = null

    override fun toString(): String = "GeneratedJsonAdapter(TimeEntry)"

    override fun fromJson(reader: JsonReader): TimeEntry {
        var timestamp: Long? = null
        var message: String? = null
        var lat = 0.0
        var lng = 0.0
        var reason: List<String>? = null
        // Starts with every bit set; bits valued 4 and 8 stand for the lat and lng parameters, and
        // a set bit tells the default-argument constructor to use that parameter's default.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Skipping both the name and the value keeps the reader positioned at the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required field fails here rather than surfacing
                    // later as missing.
                    timestamp = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timestamp", "zeit", reader)
                }
                1 -> {
                    message = stringAtCompatTimeEntryMessageAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("message", "message", reader)
                }
                2 -> {
                    lat = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lat", "latitude", reader)
                    // Clearing this bit marks lat as supplied, so its default is not applied.
                    mask = mask and 4.inv()
                }
                3 -> {
                    lng = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("lng", "longitude", reader)
                    mask = mask and 8.inv()
                }
                4 -> {
                    reason = listOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("reason", "reason", reader)
                }
            }
        }
        reader.endObject()

        // -1 with bits 4 and 8 cleared is -13, meaning both coordinates were read. If only
        // latitude came in, the mask is -5 and the reflective path below fills lng with 0.0.
        if (mask == -13) {
            return TimeEntry(
                timestamp = timestamp ?: throw Util.missingProperty("timestamp", "zeit", reader),
                message = message ?: throw Util.missingProperty("message", "message", reader),
                lat = lat,
                lng = lng,
                reason = reason ?: throw Util.missingProperty("reason", "reason", reader),
            )
        }

        // The parameter list mirrors the synthetic constructor Kotlin emits for default arguments:
        // the five properties, then an int mask and a marker.
        val constructor = constructorRef ?: TimeEntry::class.java.getDeclaredConstructor(
            Long::class.javaPrimitiveType,
            String::class.java,
            Double::class.javaPrimitiveType,
            Double::class.javaPrimitiveType,
            List::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }

        // Required fields still throw if absent; the trailing null fills the marker parameter.
        return constructor.newInstance(
            timestamp ?: throw Util.missingProperty("timestamp", "zeit", reader),
            message ?: throw Util.missingProperty("message", "message", reader),
            lat,
            lng,
            reason ?: throw Util.missingProperty("reason", "reason", reader),
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: TimeEntry?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Coordinates are always written, even at their 0.0 defaults.
        writer.beginObject()
        writer.name("zeit")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("message")
        stringAtCompatTimeEntryMessageAdapter.toJson(writer, value_.message)
        writer.name("latitude")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("reason")
        listOfStringAdapter.toJson(writer, value_.reason)
        writer.endObject()
    }
}
