package de.landenia.vienna.storage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import de.landenia.vienna.BuildConfig
import java.util.concurrent.ConcurrentHashMap

object ApiMapper {

    @JsonClass(generateAdapter = true)
    data class ApiIn(
        @Json(name = "login_user") val user: User = User(),
        @Json(name = "auftraege") val constracts: List<Contract> = emptyList(),
        @Json(name = "schaechte") val manholes: List<Manhole> = emptyList()
    )

    /**
     * Keyed by contractID; if two contracts share an ID, the later one in the list wins.
     */
    fun ApiIn.contracts(): ConcurrentHashMap<String, Contract> {
        /**
         * The map is sized to the list length with the default load factor.
         */
        return constracts.associateTo(ConcurrentHashMap<String, Contract>(constracts.size, 0.75f)) { it.contractID to it }
    }

    /**
     * Any map without GRAMMAR_TAG gets that key with a null value, so every map carries it; maps
     * that already have it are passed through unchanged.
     */
    fun List<Map<String, *>>.grammared(): List<Map<String, *>> {
        return asSequence().map { map ->
            if (!map.contains(Data.GRAMMAR_TAG)) {
                map.toMutableMap().apply { put(Data.GRAMMAR_TAG, null) }
            } else {
                map
            }
        }.toList()
    }

    /**
     * Every field except appVersion may be null; appVersion defaults to the build's version name.
     */
    @JsonClass(generateAdapter = true)
    data class ApiOut(
        @Json(name = "login_user") val user: MutableMap<String, Any?>? = null,
        @Json(name = "auftraege") val contracts: MutableList<MutableMap<String, Any?>>? = null,
        @Json(name = "schaechte") val manholes: MutableList<MutableMap<String, Any?>>? = null,
        @Json(name = "zeiterfassung") val timeEntries: MutableList<TimeEntry>? = null,
        @Json(name = "grund") val syncReason: String? = null,
        @Json(name = "appversion") val appVersion: String = BuildConfig.VERSION_NAME
    )

}
