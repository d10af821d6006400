/*
 * Holds one timestamped entry with a message, optional coordinates that default to 0.0 and a list
 * of reason strings. Moshi maps each property to the JSON name in its annotation. The message
 * property also carries a qualifier.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import de.landenia.vienna.storage.adapters.CompatTimeEntryMessage

@JsonClass(generateAdapter = true)
data class TimeEntry(
    @Json(name = "zeit")
    var timestamp: Long,
    @Json(name = "message")
    @CompatTimeEntryMessage
    var message: String,
    @Json(name = "latitude")
    var lat: Double = 0.0,
    @Json(name = "longitude")
    var lng: Double = 0.0,
    @Json(name = "reason")
    var reason: List<String>
) {

    enum class Reason(val s: String) {
        SYNC_BTN("sync_button"),
        NFC("NFC"),
        WORKTIME_LAMP("worktime_lamp");

        /**
         * Returns the wire string, so each constant prints as its string value rather than its
         * constant name.
         */
        override fun toString(): String {
            return this.s
        }
    }
}
