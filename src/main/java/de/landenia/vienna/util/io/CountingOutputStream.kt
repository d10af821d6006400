/*
 * Forwards every write to the wrapped stream and adds the bytes written to count only after the
 * delegate returns, so a write that throws is not counted.
 */
package de.landenia.vienna.util.io

import java.io.OutputStream

class CountingOutputStream(private val output: OutputStream) : OutputStream() {

	var count = 0L
		private set

	override fun write(b: Int) {
		output.write(b)
		count += 1
	}

	override fun write(b: ByteArray, off: Int, len: Int) {
		output.write(b, off, len)
		count += len
	}

	override fun write(b: ByteArray) {
		output.write(b)
		count += b.size
	}

	override fun toString() = "javaClass (count=$count)"

	override fun close() {
		super.close()
		output.close()
	}

}
