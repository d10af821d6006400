/*
 * Reads and writes Selectors.ApiModel as a JSON object with twelve fixed keys through Moshi.
 * fromJson matches each key to its position in the options table and decodes its value with one of
 * three shared delegate adapters. Each key that is read clears its bit in a mask, and keys not in
 * the table are skipped. If all twelve keys were read, the primary constructor is called;
 * otherwise a reflective constructor that takes the mask is looked up once, cached, and lets the
 * class fill the missing fields. toJson always writes all twelve keys in the table's order.
 */
package de.landenia.vienna

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Selectors_ApiModelJsonAdapter(moshi: Moshi) : JsonAdapter<Selectors.ApiModel>() {

    /**
     * Order matters here: selectName returns the position of the matched key in this list, and
     * each when branch and mask bit (position n clears bit 1 shl n) relies on that position, so a
     * new key must be placed consistently in all three.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "sanierungsmethoden", "sanierungsmethoden_kurz", "sanierungsmethoden_farbe",
        "deckel_gestellt_von", "deckel_gestellt_von_kurz", "einbauringe", "einbauringe_kurz",
        "einbauteile", "telefon_name", "telefon_nummer", "verguss_kg_auswahl", "gps_issue"
    )

    /**
     * One instance decodes and encodes all ten string-list keys; the key name passed here is only
     * a label for Moshi and does not limit the adapter to that key.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "sanierungsmethoden"
        )

    /**
     * Int::class.javaObjectType gives java.lang.Integer, because list elements are boxed and a
     * primitive int cannot be a type argument.
     */
    private val listOfIntAdapter: JsonAdapter<List<Int>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                Int::class.javaObjectType
            ),
            emptySet(),
            "verguss_kg_auswahl"
        )

    /**
     * Used only for gps_issue, the one plain string key.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "gps_issue"
    )

    /**
     * Caches the reflective defaults constructor so getDeclaredConstructor runs at most once per
     * adapter in the common case. Volatile makes a stored value visible to other threads; two
     * threads racing may both look it up, and the later store simply replaces an equivalent
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<Selectors.ApiModel>? = null

    /**
     * Returns a fixed label that names the model type, not any decoded data.
     */
    override fun toString(): String {
        return StringBuilder(40).append("GeneratedJsonAdapter(")
            .append("Selectors.ApiModel").append(')').toString()
    }

    /**
     * The reader must be positioned at the start of an object. Any key whose value is JSON null
     * makes Util.unexpectedNull throw, so an explicit null is rejected even though leaving the key
     * out is accepted.
     */
    override fun fromJson(reader: JsonReader): Selectors.ApiModel {
        // one bit per field; a cleared bit means the field was read from the JSON
        var mask0 = -1
        // Each local stays null until its key is read; the casts in the all-present branch rely on
        // the mask to guarantee none is still null.
        var sanierungsmethoden: List<String>? = null
        var sanierungsmethoden_kurz: List<String>? = null
        var sanierungsmethoden_farbe: List<String>? = null
        var deckel_gestellt_von: List<String>? = null
        var deckel_gestellt_von_kurz: List<String>? = null
        var einbauringe: List<String>? = null
        var einbauringe_kurz: List<String>? = null
        var einbauteile: List<String>? = null
        var telefon_name: List<String>? = null
        var telefon_nummer: List<String>? = null
        var verguss_kg_auswahl: List<Int>? = null
        var gps_issue: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives -1 for a key not in options and leaves that name unconsumed.
            when (reader.selectName(options)) {
                0 -> {
                    sanierungsmethoden =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sanierungsmethoden", "sanierungsmethoden", reader
                        )
                    // Worked example: mask0 starts at -1 with all 32 bits set; reading key 0
                    // clears bit 0, giving -2. A repeated key clears the same bit again, so the
                    // mask is unchanged and the later value replaces the earlier one.
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    sanierungsmethoden_kurz =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sanierungsmethoden_kurz", "sanierungsmethoden_kurz", reader
                        )
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    sanierungsmethoden_farbe =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "sanierungsmethoden_farbe", "sanierungsmethoden_farbe", reader
                        )
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    deckel_gestellt_von =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "deckel_gestellt_von", "deckel_gestellt_von", reader
                        )
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    deckel_gestellt_von_kurz =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "deckel_gestellt_von_kurz", "deckel_gestellt_von_kurz", reader
                        )
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    einbauringe =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "einbauringe", "einbauringe", reader
                        )
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    einbauringe_kurz =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "einbauringe_kurz", "einbauringe_kurz", reader
                        )
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    einbauteile =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "einbauteile", "einbauteile", reader
                        )
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    telefon_name =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "telefon_name", "telefon_name", reader
                        )
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    telefon_nummer =
                        listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "telefon_nummer", "telefon_nummer", reader
                        )
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    verguss_kg_auswahl =
                        listOfIntAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "verguss_kg_auswahl", "verguss_kg_auswahl", reader
                        )
                    // Same pattern as the string lists, but through the Integer list adapter; bit
                    // 10 is 0x400.
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    gps_issue = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "gps_issue", "gps_issue", reader
                        )
                    // Bit 11 is the highest of the twelve key bits; bits 12 to 31 are never
                    // cleared.
                    mask0 = mask0 and 0x800.inv()
                }
                -1 -> {
                    // The name must be skipped before the value because selectName did not consume
                    // it; skipValue then discards a value of any shape, including nested objects
                    // and arrays.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4096 is -1 with only the low twelve bits cleared (0xFFFFF000), which holds exactly when
        // every key was read at least once.
        if (mask0 == -4096) {
            // every field was present, so the primary constructor can be used
            return Selectors.ApiModel(
                sanierungsmethoden = sanierungsmethoden as List<String>,
                sanierungsmethoden_kurz = sanierungsmethoden_kurz as List<String>,
                sanierungsmethoden_farbe = sanierungsmethoden_farbe as List<String>,
                deckel_gestellt_von = deckel_gestellt_von as List<String>,
                deckel_gestellt_von_kurz = deckel_gestellt_von_kurz as List<String>,
                einbauringe = einbauringe as List<String>,
                einbauringe_kurz = einbauringe_kurz as List<String>,
                einbauteile = einbauteile as List<String>,
                telefon_name = telefon_name as List<String>,
                telefon_nummer = telefon_nummer as List<String>,
                verguss_kg_auswahl = verguss_kg_auswahl as List<Int>,
                gps_issue = gps_issue as String
            )
        }
        // missing fields are filled in by the synthetic defaults constructor
        val localConstructor: Constructor<Selectors.ApiModel> = this.constructorRef
            ?: Selectors.ApiModel::class.java.getDeclaredConstructor(
                List::class.java, List::class.java, List::class.java, List::class.java, List::class.java,
                List::class.java, List::class.java, List::class.java, List::class.java, List::class.java,
                List::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The arguments follow the order of the getDeclaredConstructor types: eleven lists, the
        // string, the int mask, then null for the marker. Bits still set in mask0 tell the class
        // which parameters to replace with its defaults, so the null locals passed for those
        // positions are not used as values.
        return localConstructor.newInstance(
            sanierungsmethoden,
            sanierungsmethoden_kurz,
            sanierungsmethoden_farbe,
            deckel_gestellt_von,
            deckel_gestellt_von_kurz,
            einbauringe,
            einbauringe_kurz,
            einbauteile,
            telefon_name,
            telefon_nummer,
            verguss_kg_auswahl,
            gps_issue,
            mask0,
            null
        )
    }

    /**
     * Writes the model as one JSON object; it does not accept a null model.
     */
    override fun toJson(
        writer: JsonWriter,
        value_: Selectors.ApiModel?
    ) {
        // Null is refused instead of written as JSON null; wrapping the adapter with nullSafe
        // handles that case before this method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on every call, including values equal to the defaults, so output
        // read back through fromJson always takes the primary constructor path.
        writer.beginObject()
        writer.name("sanierungsmethoden")
        listOfStringAdapter.toJson(writer, value_.sanierungsmethoden)
        writer.name("sanierungsmethoden_kurz")
        listOfStringAdapter.toJson(writer, value_.sanierungsmethoden_kurz)
        writer.name("sanierungsmethoden_farbe")
        listOfStringAdapter.toJson(writer, value_.sanierungsmethoden_farbe)
        writer.name("deckel_gestellt_von")
        listOfStringAdapter.toJson(writer, value_.deckel_gestellt_von)
        writer.name("deckel_gestellt_von_kurz")
        listOfStringAdapter.toJson(writer, value_.deckel_gestellt_von_kurz)
        writer.name("einbauringe")
        listOfStringAdapter.toJson(writer, value_.einbauringe)
        writer.name("einbauringe_kurz")
        listOfStringAdapter.toJson(writer, value_.einbauringe_kurz)
        writer.name("einbauteile")
        listOfStringAdapter.toJson(writer, value_.einbauteile)
        writer.name("telefon_name")
        listOfStringAdapter.toJson(writer, value_.telefon_name)
        writer.name("telefon_nummer")
        listOfStringAdapter.toJson(writer, value_.telefon_nummer)
        writer.name("verguss_kg_auswahl")
        // The Integer list adapter writes each element as a JSON number.
        listOfIntAdapter.toJson(writer, value_.verguss_kg_auswahl)
        writer.name("gps_issue")
        stringAdapter.toJson(writer, value_.gps_issue)
        writer.endObject()
    }
}
