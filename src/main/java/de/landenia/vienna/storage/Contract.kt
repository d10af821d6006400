/*
 * Holds one contract's fields, mapped to JSON keys through Moshi, together with its manholes keyed
 * by Long, and treats two contracts as equal exactly when their ids match. In a Bundle a contract
 * is stored only as its id under "cid". readFromBundle turns that id back into the instance held
 * in User.currentUser.contracts, so the contract must already be registered there before it can be
 * read back.
 */
package de.landenia.vienna.storage

import android.os.Bundle

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass

import de.landenia.vienna.storage.adapters.ContractManholes
import de.landenia.vienna.util.collections.BundleReader
import de.landenia.vienna.util.collections.BundleWriter
import de.landenia.vienna.util.collections.put

import java.util.concurrent.ConcurrentHashMap

@JsonClass(generateAdapter = true)
data class Contract(
        @Transient var user: User = User.ANONYMOUS,
        var contractIndex: Int = 0,
        @ContractManholes val manholes: MutableMap<Long, Manhole> = ConcurrentHashMap(),
        @Json(name = "id") var id: Int = 0,
        @Json(name = "kunde") var client: String = "",
        @Json(name = "plz") var zipCode: String = "",
        @Json(name = "auftragstitel") var title: String = "",
        @Json(name = "bauleiter_info") var info: String = "",
        @Json(name = "hinzufuegen_info") var newManholeInfo: String = "") : BundleWriter {

    override fun writeToBundle(): Bundle {
        return Bundle().apply {
            put("cid", id)
        }
    }

    /**
     * Drops only entries whose key is negative while the stored manhole's id is non-negative. For
     * example, key -3 mapping to a manhole with id 17 is dropped, key -3 mapping to id -3 is kept,
     * and key 17 is always kept.
     */
    fun distinctManholes(): Map<Long, Manhole> = manholes.filter { kv -> !(kv.key < 0 && kv.value.id >= 0) }

    override fun equals(other: Any?): Boolean = other is Contract && other.id == id
    override fun hashCode(): Int = id
    override fun toString(): String = "$id ($title)"

    companion object: BundleReader<Contract> {
        val parser by lazy {
            ApiMapper.moshi.adapter<Contract>(Contract::class.java).serializeNulls()
        }

        val NONE = Contract()

        /**
         * A missing "cid" key reads as 0 through Bundle.getInt, and any id absent from the current
         * user's contracts throws NoSuchElementException.
         */
        override fun readFromBundle(bundle: Bundle): Contract {
            val cid = bundle.getInt("cid")
            return User.currentUser.contracts[cid] ?: throw NoSuchElementException("No existing contract for cid $cid")
        }
    }
}
