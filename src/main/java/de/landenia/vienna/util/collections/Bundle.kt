/*
 * Helpers that write arbitrary key/value pairs into Android Bundles and read them back as typed
 * values. put chooses the Bundle setter by the value's runtime type, while getT, getN, getD and
 * get0 read with strict, nullable or defaulted behaviour. A nested Bundle is turned back into an
 * object through a BundleReader found on the target class. BundleWriter values are stored as
 * nested Bundles.
 */
package de.landenia.vienna.util.collections

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import de.landenia.vienna.Log
import java.io.Serializable
import kotlin.reflect.KProperty

/**
 * Applies each pair in order through the single-pair put, so a repeated key keeps the last value.
 */
fun Bundle.put(vararg pairs: Pair<Any, Any?>): Bundle = this.also { pairs.forEach { (key, value) -> put(key, value) } }

/**
 * The key name is a KProperty's name, or toString() for any other key. Branch order matters:
 * BundleWriter is tried first, String comes before the broader CharSequence, and Serializable is
 * tried only after Binder and Parcelable.
 */
fun Bundle.put(key: Any, value: Any?): Bundle {
	// Thrown for any value no branch accepts, naming the value's class and the key.
	fun unsupportedPut(): Nothing = throw java.lang.UnsupportedOperationException("cannot put type ${if (value == null) "null" else value::class.simpleName} into Bundle (key: $key)")
	(if (key is KProperty<*>) key.name else key.toString()).let { name ->
		when (value) {
			is BundleWriter -> putBundle(name, value.writeToBundle())
			// A null value is stored as a null String under the key.
			null -> putString(name, null)
			is String -> putString(name, value)
			is IntArray -> putIntArray(name, value)
			is ShortArray -> putShortArray(name, value)
			is LongArray -> putLongArray(name, value)
			is ByteArray -> putByteArray(name, value)
			is FloatArray -> putFloatArray(name, value)
			is DoubleArray -> putDoubleArray(name, value)
			is BooleanArray -> putBooleanArray(name, value)
			is CharArray -> putCharArray(name, value)
			is CharSequence -> putCharSequence(name, value)
			is Bundle -> putBundle(name, value)
			is Array<*> -> when {
				// Arrays are matched by their component type, and any other element type throws.
				value.isArrayOf<CharSequence>() -> putCharSequenceArray(name, value as Array<out CharSequence>)
				value.isArrayOf<String>() -> putStringArray(name, value as Array<out String>)
				value.isArrayOf<Parcelable>() -> putParcelableArray(name, value as Array<out Parcelable>)
				else -> unsupportedPut()
			}
			is ArrayList<*> -> value.filterNotNull().firstOrNull().let {
				// The element type is judged only by the first non-null element; for example,
				// [null, 5] takes the Int branch because of 5.
				when (it) {
					is CharSequence ->  putCharSequenceArrayList(name, value as ArrayList<CharSequence>)
					is String ->  putStringArrayList(name, value as ArrayList<String>)
					is Parcelable ->  putParcelableArrayList(name, value as ArrayList<Parcelable>)
					// An empty or all-null list has no element to inspect, so it is stored as an
					// Integer list.
					null, is Int ->  putIntegerArrayList(name, value as ArrayList<Int>)
					else -> unsupportedPut()
				}
			}
			is Binder -> putBinder(name, value)
			is Parcelable -> putParcelable(name, value)
			is Serializable -> putSerializable(name, value)
			else -> unsupportedPut()
		}
	}
	return this
}

/**
 * Delegates decoding entirely to the given reader.
 */
infix fun <T> Bundle.`as`(convType: BundleReader<T>): T = convType.readFromBundle(this)

// Reads T through the BundleReader object found as the first nested class of T (usually its companion)
inline fun <reified T: Any> Bundle.`as`(): T = T::class.nestedClasses.firstOrNull()?.objectInstance.let { if (it is BundleReader<*>) (this `as` it) as? T else null } ?: throw java.lang.UnsupportedOperationException("No companion object as BundleReader<${T::class.simpleName}> found")

/**
 * A value already of type T is returned as is, and a nested Bundle is decoded through T's
 * BundleReader. A missing or null key throws NoSuchElementException.
 */
inline infix fun <reified T: Any> Bundle.getT(key: String): T = get(key).let { value -> when (value) {
	is T -> value
	null -> throw NoSuchElementException("cannot get type ${T::class.simpleName} of Bundle (key: $key): is null")
	is Bundle -> value.`as`<T>()
	else -> throw java.lang.UnsupportedOperationException("cannot get type ${T::class.simpleName} of Bundle (key: $key): is ${value::class.simpleName}")
} }

/**
 * Catches both failure exceptions from getT, including a missing reader during nested decoding,
 * logs the message and returns null.
 */
inline infix fun <reified T: Any> Bundle.getN(key: String): T? = try { getT<T>(key) } catch (e: UnsupportedOperationException) { Log.d(e.message.toString()); null } catch (e: NoSuchElementException) { Log.d(e.message.toString()); null }
/**
 * The default is evaluated only when the lenient read yields null.
 */
inline fun <reified T: Any> Bundle.getD(key: String, default: () -> T): T = getN<T>(key) ?: default()

/**
 * Packs the pairs into a fresh Bundle and merges it into the intent's extras.
 */
fun Intent.putArgs(vararg pairs: Pair<Any, Any?>): Intent = this.also { putExtras(Bundle().put(*pairs)) }
/**
 * Reuses any existing arguments, so earlier keys survive unless overwritten; if there are none, a
 * new Bundle is assigned first.
 */
fun <T: Fragment> T.putArgs(vararg pairs: Pair<Any, Any?>): T = this.also {
	(arguments ?: Bundle().also { arguments = it }).put(*pairs)
}

/**
 * Without a default the read is strict and throws; with one, any failure falls back to the
 * default.
 */
inline fun <reified T: Any> Bundle.get0(key: String, noinline default: (() -> T)?): T = if (default == null) getT<T>(key) else getN<T>(key) ?: default()
