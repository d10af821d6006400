/*
 * Describes one manhole of a contract as a data record whose many fields map to German JSON keys,
 * with some values converted by qualifier adapters such as trimming, string-to-number and
 * image-path conversion. A manhole points back to its contract through the transient contract
 * field, which writeToBundle relies on: the Bundle holds the contract's "cid" plus this manhole's
 * "mid". readFromBundle resolves the contract first and then looks up the manhole in that
 * contract's map. Extension properties at the end turn the completion and skip dates into Boolean
 * flags and derive the planned cut shape from the planned sizes.
 */
package de.landenia.vienna.storage

import android.os.Bundle

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass

import de.landenia.vienna.R
import de.landenia.vienna.Selectors
import de.landenia.vienna.Selectors.Measure
import de.landenia.vienna.storage.adapters.CompatManholeSkipDate
import de.landenia.vienna.storage.adapters.ImgStringToFile
import de.landenia.vienna.storage.adapters.StringToDouble
import de.landenia.vienna.storage.adapters.StringToLong
import de.landenia.vienna.storage.adapters.Trimming
import de.landenia.vienna.util.collections.BundleReader
import de.landenia.vienna.util.collections.BundleWriter
import de.landenia.vienna.util.collections.put
import de.landenia.vienna.util.io.ImageFile

import splitties.init.appCtx

/**
 * contract is transient, so it never comes from JSON and stays Contract.NONE until it is assigned;
 * a manhole that is never assigned writes cid 0 into its Bundle.
 */
@JsonClass(generateAdapter = true)
data class Manhole(
    @Transient var contract: Contract = Contract.NONE,

    var manholeIndex: Int = 0,

    @Json(name = "id")
    var id: Long = 0,

    @Json(name = "auftrag_id")
    var contractId: Int = 0,

    @Json(name = "strasse")
    var street: String = "",

    @Json(name = "ortsteil")
    @Trimming
    var district: String = "",

    @Json(name = "lat")
    var lat: Double = 0.0,

    @Json(name = "lng")
    var lng: Double = 0.0,

    @Json(name = "latitude_bild")
    @StringToDouble
    var imgLat: Double = 0.0,

    @Json(name = "longitude_bild")
    @StringToDouble
    var imgLng: Double = 0.0,

    @Json(name = "sanierungsmethode2")
    var method: Selectors.Method? = null,

    @Json(name = "sanierungsmethode")
    var methodPlan: Selectors.Method? = null,

    @Json(name = "schacht_gestrichen_datum")
    @CompatManholeSkipDate
    var skipDate: Long = 0,

    @Json(name = "schacht_erledigt_datum")
    var completionDate: Long = 0,

    @Json(name = "bemerkungen")
    var comment: String = "",

    @Json(name = "sonstiges")
    var commentFm: String = "",

    @Json(name = "schacht_id_alt")
    @StringToLong
    var oldId: Long = 0,

    @Json(name = "schnittform")
    var measure: Selectors.Measure? = null,

    @Json(name = "heissasphalt_x")
    var measureX: Int = 0,

    @Json(name = "heissasphalt_x_plan")
    var measurePlanX: Int = 0,

    @Json(name = "heissasphalt_y")
    var measureY: Int = 0,

    @Json(name = "heissasphalt_y_plan")
    var measurePlanY: Int = 0,

    @Json(name = "rundschnitt_cm")
    var measureD: Int = 0,

    @Json(name = "rundschnitt_cm_plan")
    var measurePlanD: Int = 0,

    @Json(name = "bild_v1")
    @ImgStringToFile
    var img1: ImageFile? = null,

    @Json(name = "bild_v1_datum")
    var img1Date: Long = 0,

    @Json(name = "bild_v2")
    @ImgStringToFile
    var img2: ImageFile? = null,

    @Json(name = "bild_v2_datum")
    var img2Date: Long = 0,

    @Json(name = "bild_n1")
    @ImgStringToFile
    var img3: ImageFile? = null,

    @Json(name = "bild_n1_datum")
    var img3Date: Long = 0,

    @Json(name = "bild_n2")
    @ImgStringToFile
    var img4: ImageFile? = null,

    @Json(name = "bild_n2_datum")
    var img4Date: Long = 0,

    @Json(name = "bild_n3")
    @ImgStringToFile
    var img5: ImageFile? = null,

    @Json(name = "bild_n3_datum")
    var img5Date: Long = 0,

    @Json(name = "bild_n4")
    @ImgStringToFile
    var img6: ImageFile? = null,

    @Json(name = "bild_n4_datum")
    var img6Date: Long = 0,

    @Json(name = "einbauteil2")
    var job: String = "",

    @Json(name = "einbauteil")
    var jobPlan: String = "",

    @Json(name = "deckel_gestellt_von")
    var coverOrigin: String = "",

    @Json(name = "einbauring")
    var ring1: String = "",

    @Json(name = "ring_gestellt_von")
    var ring1Origin: String = "",

    @Json(name = "einbauring2")
    var ring2: String = "",

    @Json(name = "ring_gestellt_von2")
    var ring2Origin: String = "",

    @Json(name = "einbauring3")
    var ring3: String = "",

    @Json(name = "ring_gestellt_von3")
    var ring3Origin: String = "",

    @Json(name = "antiklapperring")
    var antiClatterRing: Boolean = false,

    @Json(name = "stemmen_min")
    var liftMin: Int = 0,

    @Json(name = "vergussmoertel_cm")
    var groutCm: Int = 0,

    @Json(name = "vergussmoertel_kg")
    var groutKg: Int = 0,

    @Json(name = "viennabit_cm")
    var viennabitCm: Int = 0
): BundleWriter {
    companion object: BundleReader<Manhole> {
        /**
         * Looks up the contract's map using the "mid" written by writeToBundle, which is the
         * manhole's id, so it finds only entries whose key equals that id. It throws
         * NoSuchElementException when the manhole is missing, and also when the cid matches no
         * contract of the current user.
         */
        override fun readFromBundle(bundle: Bundle): Manhole =
            bundle.getLong("mid").let { mid -> Contract.readFromBundle(bundle).manholes[mid] ?: throw NoSuchElementException("No existing manhole for mid $mid") }

        /**
         * serializeNulls makes the adapter write null fields such as an absent method or image as
         * explicit JSON nulls rather than leaving them out.
         */
        val parser: JsonAdapter<Manhole> by lazy {
            ApiMapper.moshi.adapter(Manhole::class.java).serializeNulls()
        }

        val NONE = Manhole()
    }

    // The resulting Bundle carries the owning contract's "cid" and this manhole's "mid", which is
    // exactly what readFromBundle needs.
    override fun writeToBundle(): Bundle = contract.writeToBundle().put("mid", id)

    // Equality and hash use only id, so manholes with the same id count as equal even when they
    // belong to different contracts or differ in every other field.
    override fun hashCode(): Int = id.hashCode()

    override fun equals(other: Any?): Boolean =
        other is Manhole && other.id == id

    override fun toString(): String = "$id ($street/$district @ $contract)"

    // Cuts decimals after the third place, drops everything up to the first line break and limits the length
    fun composeStreet(): String = (street.takeIf(CharSequence::isNotBlank) ?: commentFm)
        .replace("""(?<=\.\d{3})\d+""".toRegex(), "")
        .substringAfter('\n')
        .take(40)
    // A negative index or Int.MAX_VALUE shows the localized "new" label from resources; any other
    // value is printed as is, so 7 becomes "7".
    fun composeIndex(): String = if (manholeIndex < 0 || manholeIndex == Int.MAX_VALUE) appCtx.resources.getString(R.string.manholeIndexNew) else manholeIndex.toString()
    // Always returns six entries in the fixed order img1 to img6, with null for empty slots, so
    // that positions 0 to 5 stay stable.
    fun images(): List<ImageFile?> = listOf(img1, img2, img3, img4, img5, img6)
}

/**
 * A manhole is done when completionDate is positive.
 */
var Manhole.done
    get() = completionDate > 0
    set(value) {
        // Setting true stamps the current time in milliseconds and overwrites any earlier stamp;
        // setting false resets the date to 0.
        completionDate = if (value) System.currentTimeMillis() else 0L
    }

/**
 * A manhole is skipped when skipDate is positive, following the same pattern as done.
 */
var Manhole.skipped
    get() = skipDate > 0
    set(value) {
        // Setting true stamps the current time and setting false clears it, so the flag and the
        // date always stay consistent.
        skipDate = if (value) System.currentTimeMillis() else 0L
    }

/**
 * The round size takes precedence over the rectangular sizes. For example, planD 30 with planX 50
 * gives ROUND, planD 0 with planY 20 gives RECT, and all three at 0 give null; negative values
 * also count as set.
 */
val Manhole.measurePlan: Measure?
    get() = when {
        measurePlanD != 0 -> Measure.ROUND
        measurePlanX != 0 || measurePlanY != 0 -> Measure.RECT
        else -> null
    }
