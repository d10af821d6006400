/*
 * Okio counterpart of the counting input stream: it forwards reads to the delegate, adds each
 * returned byte count, and reports the total to the listeners when the source returns -1.
 */
package de.landenia.vienna.util.io

import okio.Buffer
import okio.ForwardingSource
import okio.Source

class CountingSource(delegate: Source) : ForwardingSource(delegate) {

	private var count = 0L

	private val listeners = mutableSetOf<(Long) -> Unit>()

	override fun read(sink: Buffer, byteCount: Long): Long {
		val numOfBytes = super.read(sink, byteCount)
		if (numOfBytes != -1L)
			count += numOfBytes
		else
			listeners.forEach { it(count) }
		return numOfBytes
	}

	override fun toString() = "javaClass (count=$count)"

	fun current() = count

	fun addListener(listener: (Long) -> Unit) = listeners.add(listener)

}
