/*
 * Reads and writes ApiMapper.ApiIn with three property adapters taken from the shared Moshi
 * instance. fromJson records in a bit mask which keys it has seen. When all three appeared it
 * calls the plain constructor; otherwise it calls a reflected constructor that takes the mask and
 * fills in the property defaults for the missing keys.
 */
package de.landenia.vienna.storage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ApiMapper_ApiInJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ApiMapper.ApiIn>() {
  /**
   * Positions 0, 1 and 2 are the case numbers in fromJson, so reordering these names changes which
   * field each key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("login_user", "auftraege",
      "schaechte")

  private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

  private val listOfContractAdapter: JsonAdapter<List<Contract>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Contract::class.java),
      emptySet(), "contracts")

  private val listOfManholeAdapter: JsonAdapter<List<Manhole>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Manhole::class.java),
      emptySet(), "manholes")

  @Volatile
  private var constructorRef: Constructor<ApiMapper.ApiIn>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ApiMapper.ApiIn").append(')')
  }

  override fun fromJson(reader: JsonReader): ApiMapper.ApiIn {
    var user: User? = null
    var contracts: List<Contract>? = null
    var manholes: List<Manhole>? = null
    // The mask starts with every bit set, and each key found clears its own bit: login_user clears
    // bit 0, auftraege bit 1 and schaechte bit 2. With all three keys present, the mask becomes
    // 0xfffffff8.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null value is an error, while an absent key falls back to the default.
          user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "login_user",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          contracts = listOfContractAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contracts",
              "auftraege", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          manholes = listOfManholeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manholes",
              "schaechte", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffff8.toInt()) {
      return ApiMapper.ApiIn(
        user = user as User,
        contracts = contracts as List<Contract>,
        manholes = manholes as List<Manhole>
      )
    } else {
      // The reflected constructor is looked up once and cached, and @Volatile makes a stored
      // reference visible to other threads. With only login_user present the mask is 0xfffffffe,
      // so contracts and manholes get emptyList().
      val localConstructor: Constructor<ApiMapper.ApiIn> = this.constructorRef ?:
          ApiMapper.ApiIn::class.java.getDeclaredConstructor(User::class.java, List::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          user,
          contracts,
          manholes,
          mask0,
      null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ApiMapper.ApiIn?) {
    if (value_ == null) {
      // Writes all three keys in option order; a null root value is rejected.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("login_user")
    userAdapter.toJson(writer, value_.user)
    writer.name("auftraege")
    listOfContractAdapter.toJson(writer, value_.contracts)
    writer.name("schaechte")
    listOfManholeAdapter.toJson(writer, value_.manholes)
    writer.endObject()
  }
}
