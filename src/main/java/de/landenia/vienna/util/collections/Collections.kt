/*
 * Extensions convert between Bundles, SparseArrays and maps, save Fragments into Bundles through a
 * FragmentManager, and add compute, conditional remove and partition to maps.
 */
package de.landenia.vienna.util.collections

import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun Bundle.toMap(): Map<String, Any?> =
	keySet()
		.map { it to get(it) }
		.toMap(mutableMapOf())

fun Map<String, Any>.toBundle(): Bundle =
	Bundle().apply { forEach { put(it.key, it.value) } }

fun Bundle.getFragment(manager: FragmentManager, key: String): Fragment? =
	manager.getFragment(this, key)

fun <T : Fragment> Bundle.putFragment(manager: FragmentManager, key: String, value: T) =
	manager.putFragment(this, key, value)

/**
 * Keys keep the SparseArray's ascending index order.
 */
fun <T> SparseArray<T>.toMap(): Map<Int, T> = (0 until size()).map { keyAt(it) to valueAt(it) }.toMap(mutableMapOf())

fun <T> Map<Int, T>.toSparseArray(): SparseArray<T> {
	val array = SparseArray<T>()
	forEach { array.put(it.key, it.value) }
	return array
}

/**
 * Always stores the result, even for a new key; the function gets null both for missing keys and
 * for stored nulls.
 */
fun <K, V> MutableMap<K, V>.compute(key: K, remappingFunction: (V?) -> V): V {
	val result = remappingFunction(get(key))
	this[key] = result

	return result
}

fun <K, V> MutableMap<K, V>.remove0(key: K, value: V): Boolean {
	val curValue = get(key)
	// containsKey separates a stored null from a missing key: on {k=null} a null value removes the
	// entry, on an empty map it returns false.
	return if (curValue == value && (curValue != null || containsKey(key))) {
		remove(key)
		true
	}
	else {
		false
	}
}

fun <K, V> Iterable<Map.Entry<K, V>>.toMap(): Map<K, V> = map { it.key to it.value }.toMap()

fun <K, V> Map<K,V>.partition(predicate: (Map.Entry<K,V>) -> Boolean): Pair<Map<K,V>,Map<K,V>> =
	entries.partition(predicate).let { (first, second) -> first.toMap() to second.toMap() }
