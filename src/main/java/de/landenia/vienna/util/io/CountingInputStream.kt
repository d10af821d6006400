/*
 * Wraps an input stream and adds up the bytes returned by both read overloads. When the wrapped
 * stream reports end of data (-1), every registered listener receives the running total. finish()
 * reads until that end, so the returned total covers the whole stream.
 */
package de.landenia.vienna.util.io

import java.io.InputStream

class CountingInputStream(private val input: InputStream) : InputStream() {

	private var count = 0L

	private val listeners = mutableSetOf<(Long) -> Unit>()

	override fun read(): Int {
		val readOne = input.read()
		if (readOne != -1)
			count++
		else
			listeners.forEach { it(count) }
		return readOne
	}

	override fun read(b: ByteArray, off: Int, len: Int): Int {
		val numOfBytes = input.read(b, off, len)
		if (numOfBytes != -1)
			count += numOfBytes
		else
			listeners.forEach { it(count) }
		return numOfBytes
	}

	override fun toString() = "${javaClass.simpleName} (count=$count)"

	fun current() = count

	fun finish(): Long {
		var b = read()
		while (b != -1)
			b = read()
		return current()
	}

	fun addListener(listener: (Long) -> Unit) = listeners.add(listener)

	override fun close() {
		super.close()
		input.close()
	}

	override fun available() = input.available()

}
