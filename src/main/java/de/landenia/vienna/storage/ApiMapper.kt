/*
 * Converts between the API's JSON and the in-memory User graph, using one shared Moshi instance.
 * Reading parses an ApiIn document and links its contracts and manholes into the user by id.
 * Writing turns the previous user and User.currentUser into JSON maps and drops every value that
 * did not change. What is left is sent together with all time entries and the sync reason. For
 * objects the previous user lacks, the two cached default maps act as the earlier state.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import de.landenia.vienna.Log
import de.landenia.vienna.Selectors
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.adapters.CompatManholeSkipDateAdapter
import de.landenia.vienna.storage.adapters.CompatTimeEntryMessageAdapter
import de.landenia.vienna.storage.adapters.ContractManholes
import de.landenia.vienna.storage.adapters.ContractManholesAdapter
import de.landenia.vienna.storage.adapters.MeasureAdapter
import de.landenia.vienna.storage.adapters.MethodAdapter
import de.landenia.vienna.storage.adapters.StringToDoubleAdapter
import de.landenia.vienna.storage.adapters.StringToFileAdapter
import de.landenia.vienna.storage.adapters.StringToLongAdapter
import de.landenia.vienna.storage.adapters.TrimmingAdapter
import de.landenia.vienna.util.collections.remove0
import de.landenia.vienna.util.io.ReadableInputStream

import java.io.InputStream
import java.io.InterruptedIOException

import kotlin.reflect.KProperty

import okio.buffer
import okio.source

/**
 * Serialize/Deserialize user data via moshi in the json format of the api
 */
object ApiMapper {

    /**
     * Every adapter registered here applies to all values read or written through this instance,
     * nested User, Contract and Manhole values included. The ContractManholes qualifier routes
     * Map<Long, Manhole> fields to ContractManholesAdapter.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(Selectors.Measure::class.java, MeasureAdapter)
        .add(Selectors.Method::class.java, MethodAdapter)
        .add(StringToDoubleAdapter)
        .add(StringToFileAdapter)
        .add(StringToLongAdapter)
        // compat adapters
        .add(CompatTimeEntryMessageAdapter)
        .add(CompatManholeSkipDateAdapter)
        .add(TrimmingAdapter)
        .add(
            Types.newParameterizedType(
                Map::class.java, java.lang.Long::class.java, Manhole::class.java
            ), ContractManholes::class.java, ContractManholesAdapter
        )
        .build()

    private const val KEY_APPVERSION = "appversion"
    private const val KEY_CONTRACTS = "auftraege"
    private const val KEY_MANHOLES = "schaechte"
    private const val KEY_TIMEENTRIES = "zeiterfassung"
    private const val KEY_REASON = "grund"
    private const val KEY_USER = "login_user"

    // if disabled, sync sends no changes, only the sync reason
    private const val UPLOAD_ENABLED = true

    /**
     * Json document received from the api
     */
    @JsonClass(generateAdapter = true)
    data class ApiIn(
        @Json(name = KEY_USER)
        val user: User = User.ANONYMOUS,
        @Json(name = KEY_CONTRACTS)
        val contracts: List<Contract> = emptyList(),
        @Json(name = KEY_MANHOLES)
        val manholes: List<Manhole> = emptyList()
    )

    /**
     * Json document sent to the api, user, contracts and manholes only contain the changed values
     */
    @JsonClass(generateAdapter = true)
    data class ApiOut(
        @Json(name = KEY_USER)
        var user: Map<String, Any>? = null,
        @Json(name = KEY_CONTRACTS)
        var contracts: List<Map<String, Any>>? = null,
        @Json(name = KEY_MANHOLES)
        var manholes: List<Map<String, Any>>? = null,

        @Json(name = KEY_TIMEENTRIES)
        var timeEntries: List<TimeEntry>? = null,

        @Json(name = KEY_REASON)
        var syncReason: String? = null,

        @Json(name = KEY_APPVERSION)
        val appVersion: String = "2.4.1"
    ) {

        /**
         * Returns true if this includes no changes of the user, contracts or manholes
         */
        fun hasNoChanges(): Boolean {
            // A null part and an empty part both count as unchanged. Time entries and the sync
            // reason are not checked.
            return (user == null || user!!.isEmpty())
                && (contracts == null || contracts!!.isEmpty())
                && (manholes == null || manholes!!.isEmpty())
        }
    }

    private val parserIn: JsonAdapter<ApiIn> = moshi.adapter(ApiIn::class.java)
    private val parserOut: JsonAdapter<ApiOut> = moshi.adapter(ApiOut::class.java)

    /**
     * Deserialize a json document into the objects for internal usage, null for an empty document
     */
    fun deserialize(apiJsonIn: InputStream): User? = with(ReadableInputStream(apiJsonIn)) {
        val body = source().buffer()
        val json = JsonReader.of(body)

        try {
            // Lenient mode lets the reader accept more than one top-level value, and skipping the
            // leading string below relies on that.
            json.isLenient = true

            // An empty body, or a document with no value in it, yields null instead of an
            // exception.
            if (body.exhausted() || json.peek() == JsonReader.Token.END_DOCUMENT) return null

            // skip a leading string value
            if (json.peek() == JsonReader.Token.STRING) {
                json.nextString()
            }

            // A body that holds only that leading string also yields null.
            if (json.peek() == JsonReader.Token.END_DOCUMENT) return null

            // A JSON null document becomes an error, which the catch below wraps into a
            // DeserializationException.
            val apiIn = parserIn.fromJson(json) ?: throw JsonDataException()

            val user = apiIn.user

            // contractIndex is the map size before the insert, so the first contract gets 0 and
            // the second gets 1. A repeated id replaces the earlier entry, but the index still
            // counts the map as it stood.
            apiIn.contracts.forEach {
                it.contractIndex = user.contracts.size

                it.user = user
                user.contracts[it.id] = it
            }

            // Manholes are linked only after all contracts are in the map. A manhole whose
            // contractId is not among them is logged and left out.
            apiIn.manholes.forEach { manhole ->
                val contract = user.contracts[manhole.contractId]

                if (contract != null) {
                    // manholeIndex counts distinct manholes after the insert, so aliases do not
                    // raise it. For example, a first manhole with id 5 and oldId 3 is stored under
                    // both keys: the map has two entries but one distinct value, so it gets index
                    // 1.
                    manhole.contract = contract

                    contract.manholes[manhole.id] = manhole

                    // if it has an old id assigned and no other id corresponds to the oldId, also map to that id
                    if (manhole.oldId != 0L &&
                        contract.manholes[manhole.oldId] == null) contract.manholes[manhole.oldId] = manhole

                    // compute manholeIndex
                    manhole.manholeIndex = contract.manholes.values.distinct().size
                } else {
                    Log.w("Manhole with unknown contract")
                }
            }

            return user
        } catch (e: InterruptedIOException) {
            // Interruptions are rethrown unchanged rather than wrapped like the other failures.
            throw e
        } catch (e: Exception) {
            // finish() is called on the ReadableInputStream, and its result, or the Throwable it
            // throws, becomes the text kept in the exception.
            val out = try { finish() } catch (e2: Throwable) { e2 }

            throw DeserializationException(e, out.toString())
        }
    }

    /**
     * Keeps the underlying failure as the cause and the captured input text, which toString
     * appends.
     */
    class DeserializationException(e: Exception, val serializedJson: String) : Exception("Could not deserialize json", e) {
        override fun toString(): String {
            return super.toString() + ", serializedJson='" + serializedJson + "'"
        }
    }

    // cached to construct a diff
    private val defaultManhole = Manhole.parser.toJsonValue(Manhole.NONE.copy(id = -1)) as MutableMap<String, Any>
    /**
     * Both defaults are the NONE objects with id -1, turned into JSON maps. mapDiff compares a new
     * object against them, so only fields that differ from NONE are sent. A real id never equals
     * -1, so it stays in the result.
     */
    private val defaultContract = Contract.parser.toJsonValue(Contract.NONE.copy(id = -1)) as MutableMap<String, Any>

    /**
     * Serialize the changes of the user to a json string
     */
    fun serializeDiff(from: User, syncReason: DataSyncer.SyncReason): String {
        // The diff is taken against User.currentUser, and the result is written through the ApiOut
        // adapter.
        val apiOut: ApiOut = if (UPLOAD_ENABLED) {
            diff(from, User.currentUser).apply {
                this.syncReason = syncReason.reason
            }
        } else {
            ApiOut(syncReason = syncReason.reason)
        }
        return parserOut.toJson(apiOut)
    }

    private fun removeProperties(map: MutableMap<String, Any>, vararg properties: KProperty<*>) {
        properties.forEach {
            map.remove(it.name)
        }
    }

    /**
     * Assumes the property's entry is a JSON object; a missing entry fails the cast.
     */
    private fun getMapOf(map: MutableMap<String, Any>, property: KProperty<*>): MutableMap<Any, MutableMap<String, Any>> {
        return map[property.name] as MutableMap<Any, MutableMap<String, Any>>
    }

    /*
     * Removes all entries from changedMap that have the same value in map.
     * Returns null if nothing is left, otherwise the ids are kept so the changed object can be identified.
     */
    private fun diffMap(map: MutableMap<String, Any>?, changedMap: MutableMap<String, Any>): MutableMap<String, Any>? {
        // With map {id=7, name=a, depth=2} and changedMap {id=7, name=a, depth=3}, only depth=3
        // remains, and the id is then put back, giving {depth=3, id=7}. With a null map nothing is
        // removed and no id is restored.
        if (map != null) for ((key, value) in map) {
            changedMap.remove0(key, value)
        }

        // changedMap is changed in place and returned, so callers pass maps they own. An object
        // with no changes yields null.
        if (changedMap.isEmpty()) return null

        if (map != null) {
            // TODO: find more generic solution for this
            (changedMap["id"] ?: map["id"])?.let { changedMap["id"] = it }
            (changedMap["auftrag_id"] ?: map["auftrag_id"])?.let { changedMap["auftrag_id"] = it }
        }

        return changedMap
    }

    private fun mapDiff(orig: Map<Any, MutableMap<String, Any>>, mod: Map<Any, MutableMap<String, Any>>, default: MutableMap<String, Any>, func: (MutableMap<String, Any>?, MutableMap<String, Any>) -> MutableMap<String, Any>? = { oldMap, modMap ->
        diffMap(oldMap, modMap)
    }): List<MutableMap<String, Any>>? {

        // Only keys of mod are visited, so an object present only in orig produces no entry, and a
        // key missing from orig is diffed against default. Unchanged objects give null and are
        // dropped, and an empty result becomes null.
        return mod.mapNotNull { (key, value) ->

            val origValue = orig[key] ?: default

            func(origValue, value)
        }.takeUnless { it.isEmpty() }
    }

    fun diff(from: User, to: User): ApiOut {
        val apiOut = ApiOut()

        // When to.isSet() is false, nothing is diffed and an empty ApiOut is returned.
        if (to.isSet()) {
            // time entries are sent completely, not as a diff
            val entries = to.timeEntries
            // An empty list is stored as null, so the key is left out when written.
            apiOut.timeEntries = if (entries.isEmpty()) null else entries

            // TODO: make this dynamic as well ?
            val origUserMap = User.parser.toJsonValue(from) as MutableMap<String, Any>
            val toUserMap = User.parser.toJsonValue(to) as MutableMap<String, Any>

            val origContractsMap = getMapOf(origUserMap, User::contracts)
            val toContractsMap = getMapOf(toUserMap, User::contracts)

            // manholeIndex is removed only from the new maps, and diffMap keeps only keys of the
            // new map, so manholeIndex never appears in the result.
            @Suppress("UNCHECKED_CAST")
            val toManholesMap = to.manholes().mapValues {
                val manholeMap = Manhole.parser.toJsonValue(it.value) as MutableMap<String, Any>

                // don't diff
                removeProperties(manholeMap,
                    Manhole::manholeIndex
                )

                manholeMap
            } as MutableMap<Any, MutableMap<String, Any>>

            @Suppress("UNCHECKED_CAST")
            apiOut.manholes = mapDiff(
                from.manholes().mapValues { Manhole.parser.toJsonValue(it.value) } as MutableMap<Any, MutableMap<String, Any>>,
                toManholesMap,
                defaultManhole
            )

            // The nested manholes are removed from each new contract map because manholes are
            // diffed on their own above. The old maps keep theirs, but only keys of the new map
            // can remain after diffMap.
            toContractsMap.forEach { (_, value) ->

                // TODO: make this dynamic
                // remove as handled above
                removeProperties(value,
                    Contract::manholes
                )
            }

            apiOut.contracts = mapDiff(origContractsMap, toContractsMap, defaultContract)

            // remove as handled above
            removeProperties(origUserMap,
                User::timeEntries,
                User::contracts
            )

            apiOut.user = diffMap(
                toUserMap,
                origUserMap
            )
        }

        return apiOut
    }
}
