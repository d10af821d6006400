/*
 * Store maps delegated properties onto Bundle entries named after each property, using the
 * provider's Bundle or a private one. Reads return the value if it already has the property's
 * type, and convert a nested Bundle through the object of the type's first nested class if that is
 * a BundleReader. A missing or mismatched entry uses the default, or throws when there is none.
 */
package de.landenia.vienna.util.collections

import android.os.Bundle
import de.landenia.vienna.Log
import java.util.NoSuchElementException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Store(private val provider: (() -> Bundle)? = null) {
	private val defaultData = Bundle()
	/**
	 * Evaluated on each access, so the provider may hand back a different Bundle over time.
	 */
	val data: Bundle get() = provider?.invoke() ?: defaultData

	inline operator fun <reified T : Any> invoke(noinline default: (() -> T)? = null): ReadWriteProperty<Any?, T> =
		object : ReadWriteProperty<Any?, T> {
			override fun getValue(thisRef: Any?, property: KProperty<*>): T {
				val data = data
				val name = property.name
				return (
					try {
						val value = data[name]
						value as? T
							?: run {
								if (value == null) throw NoSuchElementException("cannot get type ${T::class.simpleName} " +
									"of Bundle (key: $name): is null")

								if (value !is Bundle) throw UnsupportedOperationException("cannot get type " +
									"${T::class.simpleName} of Bundle (key: $name): " +
									"is ${value.javaClass.kotlin.simpleName}")

								// a nested Bundle is read through the first nested object of T that is a BundleReader
								(T::class.nestedClasses.firstOrNull()?.objectInstance as? BundleReader<*>)
									?.let { (value `as` it) as? T }
									?: throw UnsupportedOperationException("No companion object as BundleReader<${T::class.simpleName}> found")
							}
					}
					// without a default value, read errors are passed on to the caller
					catch(e: UnsupportedOperationException) { if (default == null) throw e ; Log.d(e.message.toString()) ; null }
					catch(e: NoSuchElementException) { if (default == null) throw e ; Log.d(e.message.toString()) ; null }
				)
					?: default?.invoke()!!
			}

			override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
				data.put(property.name, value)
			}
		}
}
