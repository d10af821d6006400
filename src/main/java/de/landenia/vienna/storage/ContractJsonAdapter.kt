/*
 * Converts Contract to and from a JSON object with German keys, using JsonReader.Options so that
 * each name is matched to a branch by its index. fromJson collects every field into a nullable
 * local, rejects an explicit JSON null for any key it knows, skips unknown keys, and then builds
 * the Contract with defaults for keys that were absent. toJson always writes all eight fields in a
 * fixed order. The transient user is neither read nor written, so a parsed contract keeps its
 * default user.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import de.landenia.vienna.storage.adapters.ContractManholes

import java.util.concurrent.ConcurrentHashMap

class ContractJsonAdapter(
        moshi: Moshi
) : JsonAdapter<Contract>() {
    /**
     * The position of each name here is the index that selectName returns, and it must match the
     * when branches 0 to 7 in fromJson. Reordering this list without reordering the branches would
     * put values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contractIndex",
            "manholes",
            "id",
            "kunde",
            "plz",
            "auftragstitel",
            "bauleiter_info",
            "hinzufuegen_info")

    /**
     * A single Int adapter serves both contractIndex and id.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "contractIndex")

    // The qualifier annotations are looked up on this field by name.
    @field:ContractManholes
    private val mutableMapOfLongManholeAtContractManholesAdapter: JsonAdapter<MutableMap<Long,
            Manhole>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java,
            Long::class.javaObjectType, Manhole::class.java),
            Types.getFieldJsonQualifierAnnotations(javaClass,
                    "mutableMapOfLongManholeAtContractManholesAdapter"), "manholes")

    /**
     * A single String adapter serves all five text fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "client")

    override fun toString(): String = StringBuilder(30)
            .append("GeneratedJsonAdapter(").append("Contract").append(')').toString()

    override fun fromJson(reader: JsonReader): Contract {
        // Locals start at 0 or null, and the constructor call below replaces null with defaults.
        // For example, {"id":5} yields contractIndex 0, an empty ConcurrentHashMap and empty
        // strings.
        var contractIndex: Int? = 0
        var manholes: MutableMap<Long, Manhole>? = null
        var id: Int? = 0
        var client: String? = null
        var zipCode: String? = null
        var title: String? = null
        var info: String? = null
        var newManholeInfo: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a JSON null throws the exception from
                // Util.unexpectedNull, which names the property and the JSON key, instead of
                // falling back to the default. So "kunde": null fails, while a missing "kunde"
                // gives "".
                0 -> contractIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "contractIndex", "contractIndex", reader)
                // The manholes map is read through the ContractManholes-qualified adapter looked
                // up above, so how the map is built depends on that adapter.
                1 ->
                    manholes = mutableMapOfLongManholeAtContractManholesAdapter.fromJson(
                            reader) ?: throw Util.unexpectedNull("manholes", "manholes", reader)
                2 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                3 -> client = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("client",
                        "kunde", reader)
                4 -> zipCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "zipCode", "plz", reader)
                5 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                        "auftragstitel", reader)
                6 -> info = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("info",
                        "bauleiter_info", reader)
                7 -> newManholeInfo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "newManholeInfo", "hinzufuegen_info", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone leaves the reader positioned at the value, so skipValue is
                    // also needed; without it the next selectName would meet a value where it
                    // expects a name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only these eight fields are set here, so user stays at its default of User.ANONYMOUS.
        return Contract(
                contractIndex = contractIndex ?: 0,
                manholes = manholes ?: ConcurrentHashMap(),
                id = id ?: 0,
                client = client ?: "",
                zipCode = zipCode ?: "",
                title = title ?: "",
                info = info ?: "",
                newManholeInfo = newManholeInfo ?: ""
        )
    }

    override fun toJson(writer: JsonWriter, value_: Contract?) {
        // Null is rejected so that the non-null fields below can be read directly; callers that
        // need null must use nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        writer.beginObject()
        writer.name("contractIndex")
        intAdapter.toJson(writer, value_.contractIndex)
        writer.name("manholes")
        // The same qualified adapter writes the map, so output and input use the same map format.
        mutableMapOfLongManholeAtContractManholesAdapter.toJson(writer, value_.manholes)
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("kunde")
        stringAdapter.toJson(writer, value_.client)
        writer.name("plz")
        stringAdapter.toJson(writer, value_.zipCode)
        writer.name("auftragstitel")
        stringAdapter.toJson(writer, value_.title)
        writer.name("bauleiter_info")
        stringAdapter.toJson(writer, value_.info)
        writer.name("hinzufuegen_info")
        stringAdapter.toJson(writer, value_.newManholeInfo)
        writer.endObject()
    }
}
