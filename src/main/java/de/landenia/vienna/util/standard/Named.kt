/*
 * Property delegate that builds its value from the property's name on first read and caches it;
 * setValue replaces the cached value.
 */
package de.landenia.vienna.util.standard

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Named<T: Any>(val initializer: (String) -> T) : ReadWriteProperty<Any?, T> {

	var value: T? = null

	override fun getValue(thisRef: Any?, property: KProperty<*>): T =
		value ?: initializer.invoke(property.name).also { value = it }

	override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
		this.value = value
	}

}
