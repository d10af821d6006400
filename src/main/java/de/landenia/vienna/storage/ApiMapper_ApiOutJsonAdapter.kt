/*
 * Reads and writes ApiMapper.ApiOut, the document sent to the API, with six property adapters
 * taken from the shared Moshi instance. fromJson tracks in a bit mask which keys it has seen. It
 * builds the object through the plain constructor when all six were present, and through a
 * reflected defaults constructor otherwise. toJson writes every field under its key in option
 * order.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiMapper_ApiOutJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ApiMapper.ApiOut>() {
  /**
   * Names match by position, from 0 for login_user to 5 for appversion, which are the case numbers
   * in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("login_user", "auftraege",
      "schaechte", "zeiterfassung", "grund", "appversion")

  private val nullableMutableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "user")

  /**
   * One adapter serves both the contracts and the manholes lists, since they share a type.
   */
  private val nullableMutableListOfMutableMapOfStringAnyAdapter: JsonAdapter<List<Map<String, Any>>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)), emptySet(),
      "contracts")

  private val nullableMutableListOfTimeEntryAdapter: JsonAdapter<List<TimeEntry>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TimeEntry::class.java),
      emptySet(), "timeEntries")

  /**
   * syncReason may be null but appVersion may not, so each has its own adapter.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "syncReason")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appVersion")

  @Volatile
  private var constructorRef: Constructor<ApiMapper.ApiOut>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ApiMapper.ApiOut").append(')')
  }

  override fun fromJson(reader: JsonReader): ApiMapper.ApiOut {
    var user: Map<String, Any>? = null
    var contracts: List<Map<String, Any>>? = null
    var manholes: List<Map<String, Any>>? = null
    var timeEntries: List<TimeEntry>? = null
    var syncReason: String? = null
    var appVersion: String? = null
    // Each key found clears one bit, from bit 0 for login_user to bit 5 for appversion, and all
    // six found leaves 0xffffffc0. If only grund is present, the mask is 0xffffffef and the other
    // fields take their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is accepted here and still clears the bit, so the field stays
          // null.
          user = nullableMutableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          contracts = nullableMutableListOfMutableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          manholes = nullableMutableListOfMutableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          timeEntries = nullableMutableListOfTimeEntryAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          syncReason = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // appversion is the only key for which an explicit null throws.
          appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion",
              "appversion", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xffffffc0.toInt()) {
      return ApiMapper.ApiOut(
        user = user,
        contracts = contracts,
        manholes = manholes,
        timeEntries = timeEntries,
        syncReason = syncReason,
        appVersion = appVersion as String
      )
    } else {
      // Otherwise the defaults constructor receives the mask; absent keys get their defaults, so a
      // missing appversion becomes "2.4.1".
      val localConstructor: Constructor<ApiMapper.ApiOut> = this.constructorRef ?:
          ApiMapper.ApiOut::class.java.getDeclaredConstructor(Map::class.java, List::class.java,
          List::class.java, List::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // The looked-up constructor is cached in constructorRef and reused, and @Volatile makes
          // it visible to other threads.
          this.constructorRef = it }
      return localConstructor.newInstance(
          user,
          contracts,
          manholes,
          timeEntries,
          syncReason,
          appVersion,
          mask0,
      null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ApiMapper.ApiOut?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("login_user")
    // Unless the writer serializes nulls, Moshi drops a key whose value is null, so null parts of
    // the diff are left out of the document.
    nullableMutableMapOfStringAnyAdapter.toJson(writer, value_.user)
    writer.name("auftraege")
    nullableMutableListOfMutableMapOfStringAnyAdapter.toJson(writer, value_.contracts)
    writer.name("schaechte")
    nullableMutableListOfMutableMapOfStringAnyAdapter.toJson(writer, value_.manholes)
    writer.name("zeiterfassung")
    nullableMutableListOfTimeEntryAdapter.toJson(writer, value_.timeEntries)
    writer.name("grund")
    nullableStringAdapter.toJson(writer, value_.syncReason)
    writer.name("appversion")
    // appVersion has a non-null type, so this key is always written.
    stringAdapter.toJson(writer, value_.appVersion)
    writer.endObject()
  }
}
