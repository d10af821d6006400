@file:JvmName("ImageSyncerKt")

package de.landenia.vienna.network

import de.landenia.vienna.util.io.ImageFile

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

/**
 * Waits with no practical timeout; an interrupt during the wait surfaces as InterruptedException
 * to the caller.
 */
internal fun ExecutorService.finish() {
    shutdown()
    awaitTermination(java.lang.Long.MAX_VALUE, TimeUnit.MILLISECONDS)
}

/**
 * Wraps the file as one multipart form field named "api_bildupload", using the file name with its
 * extension.
 */
fun ImageFile.asRequestBody(): RequestBody = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addFormDataPart(
        "api_bildupload",
        nameWithExtension,
        object : RequestBody() {
            override fun contentType() = "image/jpeg".toMediaType()

            override fun writeTo(sink: BufferedSink) {
                // The file is opened only when the body is written, so each write reads it afresh.
                this@asRequestBody.inputStream().use { inStream ->
                    sink.write(inStream.source(), length)
                }
            }
        }
    )
    .build()
