/*
 * Contract for turning a Bundle back into a value of T.
 */
package de.landenia.vienna.util.collections

import android.os.Bundle

interface BundleReader<T> {
	fun readFromBundle(bundle: Bundle): T
}
