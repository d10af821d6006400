/*
 * Wraps an OkHttp request body so its bytes are counted. writeTo sends the body through a
 * forwarding sink that reports a running total, and the type and length come straight from the
 * wrapped body.
 */
package de.landenia.vienna.util.io

import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Sends [body] and tells [listener] the number of bytes written so far after each write.
 */
class CountingRequestBody(private val body: RequestBody, private val listener: (bytesWritten: Long) -> Unit) : RequestBody() {
    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        var count = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                count += byteCount
                listener(count)
            }
        }.buffer()
        body.writeTo(counting)
        // The flush pushes any bytes still held in the buffer through the counting sink, so they
        // are counted before writeTo returns.
        counting.flush()
    }
}
