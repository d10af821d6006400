/*
 * Converts between a JSON object and a Manhole with Moshi, using 49 JSON keys, many of which
 * differ from the Kotlin property names. fromJson reads the object once and sends each key, by its
 * position in a fixed Options table, to a typed sub-adapter. It records in two bit masks which
 * constructor parameters were supplied. If all keys arrived, it calls the Manhole constructor
 * directly; otherwise it calls Kotlin's synthetic defaults constructor by reflection, cached in a
 * volatile field. toJson writes the same 49 keys in the same order through the same sub-adapters,
 * and the contract parameter is never read or written.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import de.landenia.vienna.Selectors
import de.landenia.vienna.storage.adapters.CompatManholeSkipDate
import de.landenia.vienna.storage.adapters.ImgStringToFile
import de.landenia.vienna.storage.adapters.StringToDouble
import de.landenia.vienna.storage.adapters.StringToLong
import de.landenia.vienna.storage.adapters.Trimming
import de.landenia.vienna.util.io.ImageFile
import java.lang.reflect.Constructor

/**
 * Takes the Moshi instance once and resolves every sub-adapter in the property initializers, so a
 * type or qualifier with no registered adapter makes construction throw rather than the first
 * fromJson or toJson call. Each instance holds only these adapters, the Options table and the
 * cached constructor.
 */
class ManholeJsonAdapter(moshi: Moshi) : JsonAdapter<Manhole>() {
    /**
     * selectName returns the position of a key in this list, or -1, and each branch of the when in
     * fromJson is keyed by that position. Inserting, removing or reordering an entry shifts every
     * later index and so requires renumbering those branches and their mask bits together. For
     * example, "latitude_bild" is index 7 and so lands in branch 7.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "manholeIndex",
            "id",
            "auftrag_id",
            "strasse",
            "ortsteil",
            "lat",
            "lng",
            "latitude_bild",
            "longitude_bild",
            "sanierungsmethode2",
            "sanierungsmethode",
            "schacht_gestrichen_datum",
            "schacht_erledigt_datum",
            "bemerkungen",
            "sonstiges",
            "schacht_id_alt",
            "schnittform",
            "heissasphalt_x",
            "heissasphalt_x_plan",
            "heissasphalt_y",
            "heissasphalt_y_plan",
            "rundschnitt_cm",
            "rundschnitt_cm_plan",
            "bild_v1",
            "bild_v1_datum",
            "bild_v2",
            "bild_v2_datum",
            "bild_n1",
            "bild_n1_datum",
            "bild_n2",
            "bild_n2_datum",
            "bild_n3",
            "bild_n3_datum",
            "bild_n4",
            "bild_n4_datum",
            "einbauteil2",
            "einbauteil",
            "deckel_gestellt_von",
            "einbauring",
            "ring_gestellt_von",
            "einbauring2",
            "ring_gestellt_von2",
            "einbauring3",
            "ring_gestellt_von3",
            "antiklapperring",
            "stemmen_min",
            "vergussmoertel_cm",
            "vergussmoertel_kg",
            "viennabit_cm",
        )

    /**
     * Shared by all Int properties, not only manholeIndex. The third argument to moshi.adapter is
     * only a field name that Moshi uses in error messages, so changing it does not alter which
     * adapter is returned.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet(),
            "manholeIndex",
        )

    /**
     * Shared by id, completionDate and the six image dates; the unqualified Long adapter, unlike
     * the two qualified Long adapters declared below.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.java,
            emptySet(),
            "id",
        )

    /**
     * Plain String adapter used for street, both comment fields, the job fields and all ring
     * fields; only district goes through the qualified variant below.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "street",
        )

    @field:Trimming
    private val stringAtTrimmingAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "stringAtTrimmingAdapter"),
            "district",
        )

    /**
     * Used for lat and lng only; imgLat and imgLng go through the StringToDouble-qualified adapter
     * instead.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(
            Double::class.java,
            emptySet(),
            "lat",
        )

    /**
     * The qualifier is read from this field by name, as for the Trimming adapter, and Moshi picks
     * whatever adapter is registered for StringToDouble on Double.
     */
    @field:StringToDouble
    private val doubleAtStringToDoubleAdapter: JsonAdapter<Double> =
        moshi.adapter(
            Double::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "doubleAtStringToDoubleAdapter"),
            "imgLat",
        )

    /**
     * Declared nullable, so fromJson stores a JSON null for method or methodPlan as null instead
     * of throwing.
     */
    private val nullableMethodAdapter: JsonAdapter<Selectors.Method?> =
        moshi.adapter(
            Selectors.Method::class.java,
            emptySet(),
            "method",
        )

    /**
     * Used only for skipDate; completionDate, though also a Long date, is read with the plain
     * longAdapter.
     */
    @field:CompatManholeSkipDate
    private val longAtCompatManholeSkipDateAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "longAtCompatManholeSkipDateAdapter"),
            "skipDate",
        )

    /**
     * Used only for oldId; the qualifier is again looked up through this field's own name.
     */
    @field:StringToLong
    private val longAtStringToLongAdapter: JsonAdapter<Long> =
        moshi.adapter(
            Long::class.java,
            Types.getFieldJsonQualifierAnnotations(javaClass, "longAtStringToLongAdapter"),
            "oldId",
        )

    /**
     * Nullable like the Method adapter, so a null measure is accepted and passed on as null.
     */
    private val nullableMeasureAdapter: JsonAdapter<Selectors.Measure?> =
        moshi.adapter(
            Selectors.Measure::class.java,
            emptySet(),
            "measure",
        )

    /**
     * One qualified adapter serves all six image properties, and the nullable type means a JSON
     * null leaves the image as null.
     */
    @field:ImgStringToFile
    private val nullableImageFileAtImgStringToFileAdapter: JsonAdapter<ImageFile?> =
        moshi.adapter(
            ImageFile::class.java,
            Types.getFieldJsonQualifierAnnotations(
                javaClass,
                "nullableImageFileAtImgStringToFileAdapter",
            ),
            "img1",
        )

    /**
     * Only antiClatterRing is Boolean, so this adapter has a single user.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java,
            emptySet(),
            "antiClatterRing",
        )

    @Volatile
    private var constructorRef: Constructor<Manhole>? = null

    /**
     * The builder is sized to the exact label length: 21 characters for the prefix with its
     * opening parenthesis, 7 for "Manhole" and 1 for the closing parenthesis, 29 in all.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Manhole").append(')')
    }

    /**
     * Builds one Manhole from the current JSON object. Unknown keys are skipped, and a JSON null
     * for a non-nullable property throws. A missing key leaves that parameter to its Kotlin
     * default. A repeated key is read again and overwrites the earlier value, and clearing its
     * mask bit twice changes nothing.
     */
    override fun fromJson(reader: JsonReader): Manhole {
        // These starting values are placeholders for the reflective call: the Kotlin default
        // replaces every parameter whose mask bit stays set. They are non-null so that boxed
        // primitives can be unboxed by newInstance, which would fail on null.
        var manholeIndex: Int? = 0
        var id: Long? = 0L
        var contractId: Int? = 0
        var street: String? = null
        var district: String? = null
        var lat: Double? = 0.0
        var lng: Double? = 0.0
        var imgLat: Double? = 0.0
        var imgLng: Double? = 0.0
        var method: Selectors.Method? = null
        var methodPlan: Selectors.Method? = null
        var skipDate: Long? = 0L
        var completionDate: Long? = 0L
        var comment: String? = null
        var commentFm: String? = null
        var oldId: Long? = 0L
        var measure: Selectors.Measure? = null
        var measureX: Int? = 0
        var measurePlanX: Int? = 0
        var measureY: Int? = 0
        var measurePlanY: Int? = 0
        var measureD: Int? = 0
        var measurePlanD: Int? = 0
        var img1: ImageFile? = null
        var img1Date: Long? = 0L
        var img2: ImageFile? = null
        var img2Date: Long? = 0L
        var img3: ImageFile? = null
        var img3Date: Long? = 0L
        var img4: ImageFile? = null
        var img4Date: Long? = 0L
        var img5: ImageFile? = null
        var img5Date: Long? = 0L
        var img6: ImageFile? = null
        var img6Date: Long? = 0L
        var job: String? = null
        var jobPlan: String? = null
        var coverOrigin: String? = null
        var ring1: String? = null
        var ring1Origin: String? = null
        var ring2: String? = null
        var ring2Origin: String? = null
        var ring3: String? = null
        var ring3Origin: String? = null
        var antiClatterRing: Boolean? = false
        var liftMin: Int? = 0
        var groutCm: Int? = 0
        var groutKg: Int? = 0
        var viennabitCm: Int? = 0
        // A set bit marks a constructor parameter that was not read and keeps its default value
        var mask0 = -1
        // mask0 covers constructor parameters 0 to 31, that is, the contract in bit 0 and keys 0
        // to 30 in bits 1 to 31. mask1 covers parameters 32 to 49, that is, keys 31 to 48 in bits
        // 0 to 17. Bits 18 to 31 of mask1 belong to no parameter and stay set.
        var mask1 = -1
        // beginObject throws if the reader is not positioned at an object, so a top-level array or
        // scalar fails before any field is read.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    manholeIndex = intAdapter.fromJson(reader)
                    if (manholeIndex == null) throw Util.unexpectedNull(
                        "manholeIndex",
                        "manholeIndex",
                        reader
                    )
                    // Key index n maps to mask0 bit n+1, because bit 0 is the contract. For
                    // manholeIndex, n = 0, so bit 1 is cleared with 0xfffffffd, whose bit 1 is the
                    // only zero.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                1 -> {
                    id = longAdapter.fromJson(reader)
                    // Like every non-nullable branch, the null check comes before the mask update,
                    // so an explicit JSON null throws instead of silently falling back to the
                    // default.
                    if (id == null) throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                2 -> {
                    contractId = intAdapter.fromJson(reader)
                    if (contractId == null) throw Util.unexpectedNull(
                        "contractId",
                        "auftrag_id",
                        reader
                    )
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                3 -> {
                    street = stringAdapter.fromJson(reader)
                    if (street == null) throw Util.unexpectedNull("street", "strasse", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }

                4 -> {
                    district = stringAtTrimmingAdapter.fromJson(reader)
                    if (district == null) throw Util.unexpectedNull("district", "ortsteil", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }

                5 -> {
                    lat = doubleAdapter.fromJson(reader)
                    if (lat == null) throw Util.unexpectedNull("lat", "lat", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }

                6 -> {
                    lng = doubleAdapter.fromJson(reader)
                    if (lng == null) throw Util.unexpectedNull("lng", "lng", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }

                7 -> {
                    imgLat = doubleAtStringToDoubleAdapter.fromJson(reader)
                    if (imgLat == null) throw Util.unexpectedNull(
                        "imgLat",
                        "latitude_bild",
                        reader
                    )
                    // latitude_bild is key 7, so it owns bit 8, and 0xfffffeff clears exactly that
                    // bit.
                    mask0 = mask0 and 0xfffffeff.toInt()
                }

                8 -> {
                    imgLng = doubleAtStringToDoubleAdapter.fromJson(reader)
                    if (imgLng == null) throw Util.unexpectedNull(
                        "imgLng",
                        "longitude_bild",
                        reader
                    )
                    mask0 = mask0 and 0xfffffdff.toInt()
                }

                9 -> {
                    method = nullableMethodAdapter.fromJson(reader)
                    // No null check here: a JSON null is a valid value. Clearing the bit makes
                    // that null win over any default Manhole declares for method.
                    mask0 = mask0 and 0xfffffbff.toInt()
                }

                10 -> {
                    methodPlan = nullableMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }

                11 -> {
                    // Only this date is read through the CompatManholeSkipDate qualifier; the null
                    // check still applies to whatever value that adapter returns.
                    skipDate = longAtCompatManholeSkipDateAdapter.fromJson(reader)
                    if (skipDate == null) throw Util.unexpectedNull(
                        "skipDate",
                        "schacht_gestrichen_datum",
                        reader
                    )
                    mask0 = mask0 and 0xffffefff.toInt()
                }

                12 -> {
                    // Read with the plain Long adapter, so this key must hold a value that adapter
                    // accepts, unlike the qualified skipDate above.
                    completionDate = longAdapter.fromJson(reader)
                    if (completionDate == null) throw Util.unexpectedNull(
                        "completionDate",
                        "schacht_erledigt_datum",
                        reader
                    )
                    mask0 = mask0 and 0xffffdfff.toInt()
                }

                13 -> {
                    comment = stringAdapter.fromJson(reader)
                    if (comment == null) throw Util.unexpectedNull(
                        "comment",
                        "bemerkungen",
                        reader
                    )
                    mask0 = mask0 and 0xffffbfff.toInt()
                }

                14 -> {
                    commentFm = stringAdapter.fromJson(reader)
                    if (commentFm == null) throw Util.unexpectedNull(
                        "commentFm",
                        "sonstiges",
                        reader
                    )
                    mask0 = mask0 and 0xffff7fff.toInt()
                }

                15 -> {
                    oldId = longAtStringToLongAdapter.fromJson(reader)
                    if (oldId == null) throw Util.unexpectedNull(
                        "oldId",
                        "schacht_id_alt",
                        reader
                    )
                    mask0 = mask0 and 0xfffeffff.toInt()
                }

                16 -> {
                    // Same pattern as method: nullable, no null check, and an explicit null
                    // overrides the default.
                    measure = nullableMeasureAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffdffff.toInt()
                }

                17 -> {
                    measureX = intAdapter.fromJson(reader)
                    if (measureX == null) throw Util.unexpectedNull(
                        "measureX",
                        "heissasphalt_x",
                        reader
                    )
                    mask0 = mask0 and 0xfffbffff.toInt()
                }

                18 -> {
                    measurePlanX = intAdapter.fromJson(reader)
                    if (measurePlanX == null) throw Util.unexpectedNull(
                        "measurePlanX",
                        "heissasphalt_x_plan",
                        reader
                    )
                    mask0 = mask0 and 0xfff7ffff.toInt()
                }

                19 -> {
                    measureY = intAdapter.fromJson(reader)
                    if (measureY == null) throw Util.unexpectedNull(
                        "measureY",
                        "heissasphalt_y",
                        reader
                    )
                    mask0 = mask0 and 0xffefffff.toInt()
                }

                20 -> {
                    measurePlanY = intAdapter.fromJson(reader)
                    if (measurePlanY == null) throw Util.unexpectedNull(
                        "measurePlanY",
                        "heissasphalt_y_plan",
                        reader
                    )
                    mask0 = mask0 and 0xffdfffff.toInt()
                }

                21 -> {
                    measureD = intAdapter.fromJson(reader)
                    if (measureD == null) throw Util.unexpectedNull(
                        "measureD",
                        "rundschnitt_cm",
                        reader
                    )
                    mask0 = mask0 and 0xffbfffff.toInt()
                }

                22 -> {
                    measurePlanD = intAdapter.fromJson(reader)
                    if (measurePlanD == null) throw Util.unexpectedNull(
                        "measurePlanD",
                        "rundschnitt_cm_plan",
                        reader
                    )
                    mask0 = mask0 and 0xff7fffff.toInt()
                }

                23 -> {
                    // Image keys and their date keys alternate in the Options table, so each image
                    // and its date occupy neighbouring bits. Here bild_v1 is key 23 and so bit 24,
                    // and bild_v1_datum is key 24 and so bit 25.
                    img1 = nullableImageFileAtImgStringToFileAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfeffffff.toInt()
                }

                24 -> {
                    img1Date = longAdapter.fromJson(reader)
                    if (img1Date == null) throw Util.unexpectedNull(
                        "img1Date",
                        "bild_v1_datum",
                        reader
                    )
                    mask0 = mask0 and 0xfdffffff.toInt()
                }

                25 -> {
                    img2 = nullableImageFileAtImgStringToFileAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfbffffff.toInt()
                }

                26 -> {
                    img2Date = longAdapter.fromJson(reader)
                    if (img2Date == null) throw Util.unexpectedNull(
                        "img2Date",
                        "bild_v2_datum",
                        reader
                    )
                    mask0 = mask0 and 0xf7ffffff.toInt()
                }

                27 -> {
                    img3 = nullableImageFileAtImgStringToFileAdapter.fromJson(reader)
                    mask0 = mask0 and 0xefffffff.toInt()
                }

                28 -> {
                    img3Date = longAdapter.fromJson(reader)
                    if (img3Date == null) throw Util.unexpectedNull(
                        "img3Date",
                        "bild_n1_datum",
                        reader
                    )
                    mask0 = mask0 and 0xdfffffff.toInt()
                }

                29 -> {
                    img4 = nullableImageFileAtImgStringToFileAdapter.fromJson(reader)
                    mask0 = mask0 and 0xbfffffff.toInt()
                }

                30 -> {
                    img4Date = longAdapter.fromJson(reader)
                    if (img4Date == null) throw Util.unexpectedNull(
                        "img4Date",
                        "bild_n2_datum",
                        reader
                    )
                    // bild_n2_datum is key 30, so it owns bit 31, the last bit of mask0, cleared
                    // with 0x7fffffff.
                    mask0 = mask0 and 0x7fffffff.toInt()
                }

                31 -> {
                    img5 = nullableImageFileAtImgStringToFileAdapter.fromJson(reader)
                    // From key 31 on, the parameters spill into mask1, starting again at bit 0:
                    // bild_n3 is parameter 32, so it clears bit 0 of mask1.
                    mask1 = mask1 and 0xfffffffe.toInt()
                }

                32 -> {
                    img5Date = longAdapter.fromJson(reader)
                    if (img5Date == null) throw Util.unexpectedNull(
                        "img5Date",
                        "bild_n3_datum",
                        reader
                    )
                    mask1 = mask1 and 0xfffffffd.toInt()
                }

                33 -> {
                    img6 = nullableImageFileAtImgStringToFileAdapter.fromJson(reader)
                    mask1 = mask1 and 0xfffffffb.toInt()
                }

                34 -> {
                    img6Date = longAdapter.fromJson(reader)
                    if (img6Date == null) throw Util.unexpectedNull(
                        "img6Date",
                        "bild_n4_datum",
                        reader
                    )
                    mask1 = mask1 and 0xfffffff7.toInt()
                }

                35 -> {
                    job = stringAdapter.fromJson(reader)
                    if (job == null) throw Util.unexpectedNull("job", "einbauteil2", reader)
                    mask1 = mask1 and 0xffffffef.toInt()
                }

                36 -> {
                    jobPlan = stringAdapter.fromJson(reader)
                    if (jobPlan == null) throw Util.unexpectedNull(
                        "jobPlan",
                        "einbauteil",
                        reader
                    )
                    mask1 = mask1 and 0xffffffdf.toInt()
                }

                37 -> {
                    coverOrigin = stringAdapter.fromJson(reader)
                    if (coverOrigin == null) throw Util.unexpectedNull(
                        "coverOrigin",
                        "deckel_gestellt_von",
                        reader
                    )
                    mask1 = mask1 and 0xffffffbf.toInt()
                }

                38 -> {
                    ring1 = stringAdapter.fromJson(reader)
                    if (ring1 == null) throw Util.unexpectedNull(
                        "ring1",
                        "einbauring",
                        reader
                    )
                    mask1 = mask1 and 0xffffff7f.toInt()
                }

                39 -> {
                    ring1Origin = stringAdapter.fromJson(reader)
                    if (ring1Origin == null) throw Util.unexpectedNull(
                        "ring1Origin",
                        "ring_gestellt_von",
                        reader
                    )
                    mask1 = mask1 and 0xfffffeff.toInt()
                }

                40 -> {
                    ring2 = stringAdapter.fromJson(reader)
                    if (ring2 == null) throw Util.unexpectedNull(
                        "ring2",
                        "einbauring2",
                        reader
                    )
                    mask1 = mask1 and 0xfffffdff.toInt()
                }

                41 -> {
                    ring2Origin = stringAdapter.fromJson(reader)
                    if (ring2Origin == null) throw Util.unexpectedNull(
                        "ring2Origin",
                        "ring_gestellt_von2",
                        reader
                    )
                    mask1 = mask1 and 0xfffffbff.toInt()
                }

                42 -> {
                    ring3 = stringAdapter.fromJson(reader)
                    if (ring3 == null) throw Util.unexpectedNull(
                        "ring3",
                        "einbauring3",
                        reader
                    )
                    mask1 = mask1 and 0xfffff7ff.toInt()
                }

                43 -> {
                    ring3Origin = stringAdapter.fromJson(reader)
                    if (ring3Origin == null) throw Util.unexpectedNull(
                        "ring3Origin",
                        "ring_gestellt_von3",
                        reader
                    )
                    mask1 = mask1 and 0xffffefff.toInt()
                }

                44 -> {
                    antiClatterRing = booleanAdapter.fromJson(reader)
                    if (antiClatterRing == null) throw Util.unexpectedNull(
                        "antiClatterRing",
                        "antiklapperring",
                        reader
                    )
                    mask1 = mask1 and 0xffffdfff.toInt()
                }

                45 -> {
                    liftMin = intAdapter.fromJson(reader)
                    if (liftMin == null) throw Util.unexpectedNull(
                        "liftMin",
                        "stemmen_min",
                        reader
                    )
                    mask1 = mask1 and 0xffffbfff.toInt()
                }

                46 -> {
                    groutCm = intAdapter.fromJson(reader)
                    if (groutCm == null) throw Util.unexpectedNull(
                        "groutCm",
                        "vergussmoertel_cm",
                        reader
                    )
                    mask1 = mask1 and 0xffff7fff.toInt()
                }

                47 -> {
                    groutKg = intAdapter.fromJson(reader)
                    if (groutKg == null) throw Util.unexpectedNull(
                        "groutKg",
                        "vergussmoertel_kg",
                        reader
                    )
                    mask1 = mask1 and 0xfffeffff.toInt()
                }

                48 -> {
                    viennabitCm = intAdapter.fromJson(reader)
                    if (viennabitCm == null) throw Util.unexpectedNull(
                        "viennabitCm",
                        "viennabit_cm",
                        reader
                    )
                    // viennabit_cm is key 48, parameter 49, so bit 17 of mask1. This is the
                    // highest bit any key clears, which is why a complete read leaves 0xfffc0000.
                    mask1 = mask1 and 0xfffdffff.toInt()
                }
            }
        }
        // endObject requires that the whole object was consumed; the loop above guarantees this
        // because every key, known or not, has its value read or skipped.
        reader.endObject()
        // All JSON fields present: only the contract keeps its default
        if (mask0 == 0x1 && mask1 == 0xfffc0000.toInt()) {
            // Direct path with no reflection. The contract argument is left out, so Manhole's own
            // default for it applies. The !! assertions cannot fail, because each such local
            // starts non-null and is only reassigned after a null check.
            return Manhole(
                manholeIndex = manholeIndex!!,
                id = id!!,
                contractId = contractId!!,
                street = street!!,
                district = district!!,
                lat = lat!!,
                lng = lng!!,
                imgLat = imgLat!!,
                imgLng = imgLng!!,
                method = method,
                methodPlan = methodPlan,
                skipDate = skipDate!!,
                completionDate = completionDate!!,
                comment = comment!!,
                commentFm = commentFm!!,
                oldId = oldId!!,
                measure = measure,
                measureX = measureX!!,
                measurePlanX = measurePlanX!!,
                measureY = measureY!!,
                measurePlanY = measurePlanY!!,
                measureD = measureD!!,
                measurePlanD = measurePlanD!!,
                img1 = img1,
                img1Date = img1Date!!,
                img2 = img2,
                img2Date = img2Date!!,
                img3 = img3,
                img3Date = img3Date!!,
                img4 = img4,
                img4Date = img4Date!!,
                img5 = img5,
                img5Date = img5Date!!,
                img6 = img6,
                img6Date = img6Date!!,
                job = job!!,
                jobPlan = jobPlan!!,
                coverOrigin = coverOrigin!!,
                ring1 = ring1!!,
                ring1Origin = ring1Origin!!,
                ring2 = ring2!!,
                ring2Origin = ring2Origin!!,
                ring3 = ring3!!,
                ring3Origin = ring3Origin!!,
                antiClatterRing = antiClatterRing!!,
                liftMin = liftMin!!,
                groutCm = groutCm!!,
                groutKg = groutKg!!,
                viennabitCm = viennabitCm!!
            )
        } else {
            // Reached when any key was missing, for example when only viennabit_cm is absent and
            // mask1 ends as 0xfffe0000. The parameter types must match the synthetic defaults
            // constructor exactly: the Contract first, the 49 properties in declaration order, two
            // Int masks and the marker. A change to Manhole's primary constructor that is not
            // mirrored here makes getDeclaredConstructor throw.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Manhole> = this.constructorRef ?:
            Manhole::class.java.getDeclaredConstructor(
                Contract::class.java,
                Int::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType,
                Selectors.Method::class.java,
                Selectors.Method::class.java,
                Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                Selectors.Measure::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                ImageFile::class.java,
                Long::class.javaPrimitiveType,
                ImageFile::class.java,
                Long::class.javaPrimitiveType,
                ImageFile::class.java,
                Long::class.javaPrimitiveType,
                ImageFile::class.java,
                Long::class.javaPrimitiveType,
                ImageFile::class.java,
                Long::class.javaPrimitiveType,
                ImageFile::class.java,
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // Passes null for the contract, relying on bit 0 of mask0 always being set here so
            // that Kotlin replaces it with the default. The masks follow the 49 values in the same
            // order, and the final null fills the marker parameter.
            return localConstructor.newInstance(
                null,
                manholeIndex,
                id,
                contractId,
                street,
                district,
                lat,
                lng,
                imgLat,
                imgLng,
                method,
                methodPlan,
                skipDate,
                completionDate,
                comment,
                commentFm,
                oldId,
                measure,
                measureX,
                measurePlanX,
                measureY,
                measurePlanY,
                measureD,
                measurePlanD,
                img1,
                img1Date,
                img2,
                img2Date,
                img3,
                img3Date,
                img4,
                img4Date,
                img5,
                img5Date,
                img6,
                img6Date,
                job,
                jobPlan,
                coverOrigin,
                ring1,
                ring1Origin,
                ring2,
                ring2Origin,
                ring3,
                ring3Origin,
                antiClatterRing,
                liftMin,
                groutCm,
                groutKg,
                viennabitCm,
                mask0,
                mask1,
                null
            )
        }
    }

    /**
     * Serializes a non-null Manhole as one object holding all 49 keys, each through the same
     * adapter, with the same qualifier, that fromJson uses for it. Output read back by fromJson
     * therefore takes the direct constructor path, and the contract is neither written nor
     * restored.
     */
    override fun toJson(writer: JsonWriter, value_: Manhole?) {
        // The adapter itself never writes a JSON null for a whole Manhole; callers that need that
        // must use the nullSafe wrapper named in the message.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("manholeIndex")
        // Keys are written in the Options order, so the output matches the branch numbering used
        // when reading it back.
        intAdapter.toJson(writer, value_.manholeIndex)
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("auftrag_id")
        intAdapter.toJson(writer, value_.contractId)
        writer.name("strasse")
        stringAdapter.toJson(writer, value_.street)
        writer.name("ortsteil")
        // district goes through the Trimming-qualified adapter on write too, so whatever that
        // adapter does is applied in both directions.
        stringAtTrimmingAdapter.toJson(writer, value_.district)
        writer.name("lat")
        doubleAdapter.toJson(writer, value_.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value_.lng)
        writer.name("latitude_bild")
        // imgLat and imgLng are written with the StringToDouble-qualified adapter, so their JSON
        // form is whatever that adapter produces rather than a plain number from doubleAdapter.
        doubleAtStringToDoubleAdapter.toJson(writer, value_.imgLat)
        writer.name("longitude_bild")
        doubleAtStringToDoubleAdapter.toJson(writer, value_.imgLng)
        writer.name("sanierungsmethode2")
        // method, methodPlan, measure and the six images may be null here; the nullable adapters
        // receive that null and decide how it is written.
        nullableMethodAdapter.toJson(writer, value_.method)
        writer.name("sanierungsmethode")
        nullableMethodAdapter.toJson(writer, value_.methodPlan)
        writer.name("schacht_gestrichen_datum")
        // skipDate is the only date written through the CompatManholeSkipDate adapter, while
        // completionDate below uses the plain Long adapter.
        longAtCompatManholeSkipDateAdapter.toJson(writer, value_.skipDate)
        writer.name("schacht_erledigt_datum")
        longAdapter.toJson(writer, value_.completionDate)
        writer.name("bemerkungen")
        stringAdapter.toJson(writer, value_.comment)
        writer.name("sonstiges")
        stringAdapter.toJson(writer, value_.commentFm)
        writer.name("schacht_id_alt")
        // oldId is written through the StringToLong-qualified adapter, mirroring how fromJson
        // reads it.
        longAtStringToLongAdapter.toJson(writer, value_.oldId)
        writer.name("schnittform")
        nullableMeasureAdapter.toJson(writer, value_.measure)
        writer.name("heissasphalt_x")
        intAdapter.toJson(writer, value_.measureX)
        writer.name("heissasphalt_x_plan")
        intAdapter.toJson(writer, value_.measurePlanX)
        writer.name("heissasphalt_y")
        intAdapter.toJson(writer, value_.measureY)
        writer.name("heissasphalt_y_plan")
        intAdapter.toJson(writer, value_.measurePlanY)
        writer.name("rundschnitt_cm")
        intAdapter.toJson(writer, value_.measureD)
        writer.name("rundschnitt_cm_plan")
        intAdapter.toJson(writer, value_.measurePlanD)
        writer.name("bild_v1")
        // Each image goes through the ImgStringToFile-qualified adapter, followed by its date
        // through the plain Long adapter, keeping the alternating key order of the table.
        nullableImageFileAtImgStringToFileAdapter.toJson(writer, value_.img1)
        writer.name("bild_v1_datum")
        longAdapter.toJson(writer, value_.img1Date)
        writer.name("bild_v2")
        nullableImageFileAtImgStringToFileAdapter.toJson(writer, value_.img2)
        writer.name("bild_v2_datum")
        longAdapter.toJson(writer, value_.img2Date)
        writer.name("bild_n1")
        nullableImageFileAtImgStringToFileAdapter.toJson(writer, value_.img3)
        writer.name("bild_n1_datum")
        longAdapter.toJson(writer, value_.img3Date)
        writer.name("bild_n2")
        nullableImageFileAtImgStringToFileAdapter.toJson(writer, value_.img4)
        writer.name("bild_n2_datum")
        longAdapter.toJson(writer, value_.img4Date)
        writer.name("bild_n3")
        nullableImageFileAtImgStringToFileAdapter.toJson(writer, value_.img5)
        writer.name("bild_n3_datum")
        longAdapter.toJson(writer, value_.img5Date)
        writer.name("bild_n4")
        nullableImageFileAtImgStringToFileAdapter.toJson(writer, value_.img6)
        writer.name("bild_n4_datum")
        longAdapter.toJson(writer, value_.img6Date)
        writer.name("einbauteil2")
        stringAdapter.toJson(writer, value_.job)
        writer.name("einbauteil")
        stringAdapter.toJson(writer, value_.jobPlan)
        writer.name("deckel_gestellt_von")
        stringAdapter.toJson(writer, value_.coverOrigin)
        writer.name("einbauring")
        stringAdapter.toJson(writer, value_.ring1)
        writer.name("ring_gestellt_von")
        stringAdapter.toJson(writer, value_.ring1Origin)
        writer.name("einbauring2")
        stringAdapter.toJson(writer, value_.ring2)
        writer.name("ring_gestellt_von2")
        stringAdapter.toJson(writer, value_.ring2Origin)
        writer.name("einbauring3")
        stringAdapter.toJson(writer, value_.ring3)
        writer.name("ring_gestellt_von3")
        stringAdapter.toJson(writer, value_.ring3Origin)
        writer.name("antiklapperring")
        // antiClatterRing is written as a JSON boolean through the single Boolean adapter.
        booleanAdapter.toJson(writer, value_.antiClatterRing)
        writer.name("stemmen_min")
        intAdapter.toJson(writer, value_.liftMin)
        writer.name("vergussmoertel_cm")
        intAdapter.toJson(writer, value_.groutCm)
        writer.name("vergussmoertel_kg")
        intAdapter.toJson(writer, value_.groutKg)
        writer.name("viennabit_cm")
        intAdapter.toJson(writer, value_.viennabitCm)
        // Closes the object after exactly 49 name and value pairs; the writer throws if a name is
        // left without a value.
        writer.endObject()
    }
}
