package de.landenia.vienna.util.io

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream

/**
 * Keeps a copy of what is read through it, so a parse error can be logged with the text it read.
 */
class ReadableInputStream(input: InputStream) : FilterInputStream(input) {
    private val copy = ByteArrayOutputStream()

    /**
     * -1 marks the end of the stream and is not a byte, so it isn't copied.
     */
    override fun read(): Int = super.read().also { if (it != -1) copy.write(it) }

    /**
     * Only the bytes actually read are copied, which can be fewer than len; -1 and 0 copy nothing.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) copy.write(b, off, it) }

    /**
     * Skips by reading byte by byte, so skipped bytes still land in the copy.
     */
    override fun skip(n: Long): Long {
        var skipped = 0L
        while (skipped < n && read() != -1) skipped++
        return skipped
    }

    /**
     * mark/reset would replay bytes and copy them twice.
     */
    override fun markSupported() = false

    /** The text read so far. */
    fun current(): String = copy.toString(Charsets.UTF_8.name())

    /** Reads the rest and gives the whole text. */
    fun finish(): String {
        val buffer = ByteArray(8192)
        while (read(buffer, 0, buffer.size) != -1) Unit
        return current()
    }
}
