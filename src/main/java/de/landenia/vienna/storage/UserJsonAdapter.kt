/*
 * Reads and writes User as a JSON object with the keys contracts, timeEntries, id and name. Each
 * value goes through an adapter taken from the Moshi instance passed in. While reading, a bit mask
 * records which keys appeared. If all four are present, User's constructor is called directly;
 * otherwise the defaults constructor is found by reflection, cached and called instead. Writing
 * always emits all four keys.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserJsonAdapter(
  moshi: Moshi
) : JsonAdapter<User>() {
  /**
   * The key order fixes the indices that selectName returns: 0 contracts, 1 timeEntries, 2 id, 3
   * name. These must match the branches of the when in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contracts", "timeEntries", "id",
      "name")

  private val mutableMapOfIntContractAdapter: JsonAdapter<MutableMap<Int, Contract>> =
      moshi.adapter(Types.newParameterizedType(MutableMap::class.java, Int::class.javaObjectType,
      Contract::class.java), emptySet(), "contracts")

  private val mutableListOfTimeEntryAdapter: JsonAdapter<MutableList<TimeEntry>> =
      moshi.adapter(Types.newParameterizedType(MutableList::class.java, TimeEntry::class.java),
      emptySet(), "timeEntries")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Caches the reflectively found defaults constructor after the first read that lacks a key.
   * Volatile makes the stored reference visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<User>? = null

  override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("User").append(')') }

  override fun fromJson(reader: JsonReader): User {
    // Each low bit stands for one parameter, from bit 0 for contracts up to bit 3 for name.
    // Starting at -1 sets every bit, and reading a key clears that key's bit.
    var mask0 = -1
    var contracts: MutableMap<Int, Contract>? = null
    var timeEntries: MutableList<TimeEntry>? = null
    // Starts at 0 rather than null, so an absent id can still be passed where the defaults
    // constructor takes a primitive int.
    var id: Int? = 0
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null throws here rather than falling back to a default, and the
            // other three keys behave the same way.
            contracts = mutableMapOfIntContractAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("contracts", "contracts", reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
            timeEntries = mutableListOfTimeEntryAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("timeEntries", "timeEntries", reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xfffffff0 only when all four low bits were cleared. Example: JSON holding
    // only id and name leaves 0xfffffff3, so bits 0 and 1 are still set for contracts and
    // timeEntries.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters of the primary constructor are provided. Invoke directly.
      return User(
          contracts = contracts!!,
          timeEntries = timeEntries!!,
          id = id!!,
          name = name!!
      )
    }

    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<User> = this.constructorRef ?:
        User::class.java.getDeclaredConstructor(MutableMap::class.java, MutableList::class.java,
            Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The mask follows the four values, and its set bits make the constructor use User's own
    // defaults for those parameters. The trailing null fills the marker slot.
    return localConstructor.newInstance(
        contracts,
        timeEntries,
        id,
        name,
        mask0,
        /* DefaultConstructorMarker */ null
    )
  }

  /**
   * Writes the keys in the fixed order contracts, timeEntries, id, name. A null User throws
   * instead of being written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: User?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("contracts")
    mutableMapOfIntContractAdapter.toJson(writer, value_.contracts)
    writer.name("timeEntries")
    mutableListOfTimeEntryAdapter.toJson(writer, value_.timeEntries)
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
