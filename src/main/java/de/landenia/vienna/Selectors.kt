package de.landenia.vienna

import android.graphics.Color

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException

import de.landenia.vienna.storage.ApiMapper

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import okio.buffer
import okio.source

import splitties.init.appCtx

/**
 * List of defined selector values.
 */
object Selectors {
    /**
     * A renovation method.
     */
    class Method private constructor(val text: String) {
        var short = text
        var color = 0

        override fun toString(): String {
            return text
        }

        /**
         * Equality and hash use the long text only, in line with create() deduplicating by long
         * name.
         */
        override fun equals(other: Any?): Boolean {
            return other is Method && other.text == text
        }

        override fun hashCode(): Int {
            return text.hashCode()
        }

        companion object {
            private val valuesList = mutableListOf<Method>()
            val values get () = valuesList

            /**
             * Built-in method, not defined by the API.
             */
            val VIENNABIT = Method("VIENNAbit")

            /**
             * Define a new sanierungsmethode.
             */
            fun create(longName: String, shortName: String, color: String) {
                // Duplicate long names are skipped, so a reload never changes the short name or
                // color of a method that already exists. Methods are never removed.
                if (values.any {it.text == longName}) return
                // Color.parseColor throws IllegalArgumentException on a malformed color, before the
                // Method is registered.
                val parsedColor = Color.parseColor(color)
                val m = Method(longName)
                m.short = shortName
                m.color = parsedColor
            }

            fun from(s: String): Method? {
                // This also matches the short name, so a short name equal to another method's long
                // name resolves to whichever comes first in the list.
                return values.firstOrNull { it.text == s || it.short == s }
            }
        }

        init {
            // Every constructed Method adds itself to the list here, so create() only needs to
            // construct one. That includes VIENNABIT, which therefore takes part in from()
            // lookups.
            values.add(this)
        }
    }

    /**
     * Shape of a measurement.
     */
    enum class Measure(val text: String, val short: String) {
        RECT("Rechteck", "\u25A0"),
        ROUND("Rund", "\u2B24");

        override fun toString() = text

        companion object {
            fun from(s: String): Measure? {
                return values().firstOrNull { it.text == s }
            }
        }
    }

    /**
     * A named phone number.
     */
    class Phone(val name: String, val nummer: String)

    @JsonClass(generateAdapter = true)
    /**
     * The JSON structure.
     */
    data class ApiModel(
            val sanierungsmethoden: List<String> = listOf(),
            /** Abbreviations in corresponding order */
            val sanierungsmethoden_kurz: List<String> = listOf(),
            /** Colors in corresponding order */
            val sanierungsmethoden_farbe: List<String> = listOf(),
            val deckel_gestellt_von: List<String> = listOf(),
            /** Abbreviations in corresponding order */
            val deckel_gestellt_von_kurz: List<String> = listOf(),
            val einbauringe: List<String> = listOf(),
            /** Abbreviations in corresponding order */
            val einbauringe_kurz: List<String> = listOf(),
            val einbauteile: List<String> = listOf(),
            val telefon_name: List<String> = listOf(),
            val telefon_nummer: List<String> = listOf(),
            val verguss_kg_auswahl: List<Int> = listOf(),
            val gps_issue: String = ""
    )

    /**
     * The parser used for JSON conversion.
     */
    private val parser by lazy {
        ApiMapper.moshi.adapter(ApiModel::class.java).serializeNulls()
    }

    /** Reloads the selector values from the local selectors.json file. */
    @Throws(IOException::class)
    fun reload() {
        //read local file
        val localFile = File(appCtx.filesDir, "selectors.json")
                .also {
                    // A missing file is reported as an IOException, the same as a read failure.
                    if (!it.exists()) throw FileNotFoundException()
                }
        // A JSON null at the top level becomes a JsonDataException. Nothing is assigned before
        // parsing succeeds, so a bad file leaves every previous value in place.
        val model = localFile.source().buffer().use { parser.fromJson(it) } ?: throw JsonDataException()
        // The leading "" to "" entry provides an empty choice. Later pairs with the same key
        // override earlier ones, so a server entry named "" replaces it.
        componentOrigins = mapOf("" to "") +
                model.deckel_gestellt_von.zip(model.deckel_gestellt_von_kurz)
        rings = mapOf("" to "") +
                model.einbauringe.zip(model.einbauringe_kurz)
        jobs = listOf("") +
                model.einbauteile
        // Unpaired names or numbers are dropped by zip.
        phones = model.telefon_name.zip(model.telefon_nummer) { name, nummer -> Phone(name, nummer) }
        // 0 leads the list as the "none" choice, matching the empty entry in jobs.
        groutKgs = listOf(0) +
                model.verguss_kg_auswahl
        // zip truncates to the shortest list, so a method that lacks an abbreviation or color is
        // dropped silently. For example, with 3 names, 3 abbreviations and 2 colors, only 2
        // methods are created.
        model.sanierungsmethoden.zip(model.sanierungsmethoden_kurz).zip(model.sanierungsmethoden_farbe).forEach {
            Method.create(it.first.first, it.first.second, it.second)
        }
        //remember gps issue
        gpsIssue = model.gps_issue
    }

    /** Mapping of full name to short forms. */
    var componentOrigins: Map<String, String> = mapOf()
        private set
    /** Mapping of full name to short forms. */
    var rings: Map<String, String> = mapOf()
        private set
    /** Built-in parts, led by an empty entry. */
    var jobs: List<String> = listOf()
        private set
    /** Map phone names to number. */
    var phones: List<Phone> = listOf()
        private set
    /** 0, 10, 20, ..., 130 */
    val liftMins = (0..13).map {it * 10 }
    /** Height of usable grout in cm. */
    val groutCms = (0..21).toList()
    /** Selectable grout amounts in kg, led by 0. */
    var groutKgs = listOf<Int>()
    /** Height of built-in VIENNAbits in cm. */
    val viennabitCms = listOf(0)+(10..36).toList()
    /** GPS issue text from the API. */
    var gpsIssue = ""
}
