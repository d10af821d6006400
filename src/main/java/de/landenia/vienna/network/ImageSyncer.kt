/*
 * Syncs the current user's manhole images with the API in three passes: it downloads image files
 * that are missing locally, uploads those the server could not supply together with the pending
 * images from Preferences, and then deletes local image files that no manhole uses once they are
 * older than the cache time. sync builds the image list once and hands it to every pass, and the
 * download pass's failures become the upload pass's input. Downloads run in parallel on a fixed
 * pool, while uploads run one after another. All passes share one progress notification, changing
 * its main text per phase.
 */
package de.landenia.vienna.network

import android.graphics.BitmapFactory

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException

import de.landenia.vienna.Constants
import de.landenia.vienna.Log
import de.landenia.vienna.Preferences
import de.landenia.vienna.storage.ApiMapper
import de.landenia.vienna.storage.User
import de.landenia.vienna.util.Notifier
import de.landenia.vienna.util.io.ImageFile
import de.landenia.vienna.util.io.ReadableInputStream
import de.landenia.vienna.util.standard.SingleExecutor
import de.landenia.vienna.util.standard.Syncer

import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import okio.BufferedSink
import okio.buffer
import okio.source

/**
 * Runs on a single executor in CANCEL lock mode, with the data sync's cooldown and timeout.
 */
object ImageSyncer : Syncer<Unit>(SingleExecutor.LockMode.CANCEL, Constants.SYNC_COOLDOWN, Constants.API_TIMEOUT) {

    /**
     * Holds the upload reply, whose "fehlerspeicher" JSON key is read into errors.
     */
    @JsonClass(generateAdapter = true)
    data class ImageUploadResponse(
        @Json(name = "fehlerspeicher")
        val errors: List<String>
    )

    private val uploadResponseParser: JsonAdapter<ImageUploadResponse> =
        ApiMapper.moshi.adapter(ImageUploadResponse::class.java)

    /**
     * Shared by both the download and the upload pass; each pass sets its own mainText, and sync
     * removes the notification after a run that is not cancelled.
     */
    private val progressNotification = Notifier(
        "vienna.ImageSyncProgress",
        "progress",
        mainText = "Bildsynchro"
    )

    /**
     * Only CancellationException is turned into a state here; any other exception thrown by the
     * passes propagates to the caller.
     */
    override fun sync(params: Unit): State = try {
        /**
         * images() may yield null entries, which are dropped: manholes with [a, null] and [b] give
         * [a, b].
         */
        val manholeImages = User.currentUser.manholes().values.flatMapTo(ArrayList()) {
            it.images()
        }.filterNotNull()

        /**
         * Order matters: the download result feeds the upload, and the deletion runs last so
         * freshly downloaded files are already in manholeImages and are kept.
         */
        uploadUnavailableImages(downloadImages(manholeImages))
        deleteRedundantImages(manholeImages)

        progressNotification.remove()

        State.DEFAULT
    } catch (exc: CancellationException) {
        Log.i("Image sync cancelled")
        State.ERR_CANCELLATION
    }

    /**
     * Size of the download thread pool.
     */
    private const val THREADS_COUNT = 4

    // Downloads missing images and returns list of images that are not available on server
    private fun downloadImages(manholeImages: List<ImageFile>): List<ImageFile> {
        val unavailableImages = mutableListOf<ImageFile>()
        progressNotification.mainText = "Lade Bilder herunter"

        // Only files that do not exist locally are fetched.
        val missingManholeImages = manholeImages.filter { !it.exists }
        val pool = Executors.newFixedThreadPool(THREADS_COUNT)
        try {
            // Starts at -1 so the first task (i = 0) passes the check and sets the description.
            val counter = AtomicInteger(-1)
            for ((i, image) in missingManholeImages.withIndex()) {
                pool.submit {
                    try {
                        log.i("Downloading [$i/${missingManholeImages.size}] ${image.name}")

                        // Keeps a task whose index is below the one already shown from setting the
                        // progress text back.
                        if (counter.get() < i) {
                            counter.set(i)
                            progressNotification.update {
                                // The index is zero-based, so the first of five images shows "Bild
                                // 0 von 5".
                                description = "Bild $i von ${missingManholeImages.size}"
                            }
                        }

                        // Only the response stream is used; a null stream marks the image as
                        // unavailable without throwing.
                        val (_, rawData, _) = sendRequest(Constants.images(image.nameWithExtension))

                        if (rawData == null) {
                            synchronized(unavailableImages) {
                                unavailableImages += image
                            }
                            return@submit
                        }

                        rawData.use { inStream ->
                            val bytes = inStream.readBytes()
                            // Returns null when the bytes are not a decodable image; the body is
                            // then read as text to pick the exception type.
                            val imgData = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                            if (imgData == null) {
                                val content = bytes.toString(Charsets.UTF_8)
                                if (content.contains("Diese Seite existiert nicht")) {
                                    // Both thrown exceptions are caught below and add the image to
                                    // unavailableImages, so it becomes an upload candidate.
                                    throw ImageUnavailableException()
                                } else {
                                    throw Exception(
                                        "Resource is no image (as String: ${content.take(100)})"
                                    )
                                }
                            }

                            // Bytes reach the file only after they decoded as a bitmap.
                            image.write { it.write(bytes) }
                        }
                    } catch (e: InterruptedIOException) {
                        // An interrupted download is not recorded as unavailable, so that image is
                        // not uploaded in this run.
                        log.d("Image download interrupt: ${image.name}", e)
                    } catch (e: ImageUnavailableException) {
                        log.w("Missing image ${image.name}")
                        synchronized(unavailableImages) {
                            unavailableImages += image
                        }
                    } catch (e: Exception) {
                        log.e("Download of ${image.name} failed", e)
                        synchronized(unavailableImages) {
                            unavailableImages += image
                        }
                    }
                }
            }

            // Blocks until every task has ended, so the list returned below is complete when it is
            // read without a lock.
            pool.finish()
        } catch(e: InterruptedException) {
            // Interrupts the running downloads before the InterruptedException is rethrown.
            pool.shutdownNow()
            throw e
        }

        return unavailableImages
    }

    private fun uploadUnavailableImages(unavailableImages: List<ImageFile>) {
        progressNotification.mainText = "Lade Bilder hoch"

        // Images without a local file are filtered out because there is nothing to send for them.
        val imagesToUpload = unavailableImages
            .plus(Preferences.pendingImages)
            .filter { it.exists }

        for ((i, image) in imagesToUpload.withIndex()) {
            progressNotification.update {
                description = "Bild $i von ${imagesToUpload.size}"
            }

            log.i("Uploading image ${image.name}")

            val (state, rawData, err) = sendRequest(
                Constants.imageupload(),
                uploadBody = image.asRequestBody()
            )

            if (rawData == null) {
                log.d("Upload response is null! (state=$state, err=$err")
            }

            // The stream is wrapped so that finish() can add the data read to the failure log; a
            // null response skips parsing entirely.
            rawData?.let { ReadableInputStream(it) }?.use { inputStream ->
                try {
                    // A null parse result is turned into JsonDataException so that the catch below
                    // handles it.
                    val response = uploadResponseParser
                        .fromJson(inputStream.source().buffer()) ?: throw JsonDataException("null")

                    val errors = response.errors
                    // entries starting with "false" mark a failed upload
                    if (errors.any { it.startsWith("false") })
                        // Errors such as ["ok", "false: disk"] throw here, so the image stays
                        // pending for the next sync.
                        throw Exception(errors.joinToString())

                    Preferences.removePendingImage(image)
                } catch (e: Exception) {
                    // Failures are only logged; the loop goes on with the next image.
                    log.e("Image upload failed. Read: ${inputStream.finish()}", e)
                }
            }
        }
    }

    private fun deleteRedundantImages(manholeImages: List<ImageFile>) {
        // A null listing means nothing is deleted.
        val allImages = ImageFile.list() ?: emptyList()
        // Keeps files still used by a manhole and anything modified within the last 30 days.
        val imagesToDelete = allImages.filter { it.exists && it !in manholeImages &&
                System.currentTimeMillis() - it.lastModified > Constants.IMAGE_CACHE_TIME }

        log.i("Deleting ${imagesToDelete.size} images")
        for (file in imagesToDelete)
            file.delete()
    }


}

/**
 * shutdown stops new submissions, and waiting for Long.MAX_VALUE milliseconds blocks until all
 * submitted tasks have ended; an interrupt during the wait throws InterruptedException.
 */
internal fun ExecutorService.finish() {
    shutdown()
    awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
}

/**
 * Builds a multipart form with one file part named "api_bildupload", labelled image/jpeg whatever
 * the extension, and carrying the file name with its extension.
 */
fun ImageFile.asRequestBody(): RequestBody = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addFormDataPart(
        "api_bildupload",
        nameWithExtension,
        object : RequestBody() {
            override fun contentType() = "image/jpeg".toMediaType()

            override fun writeTo(sink: BufferedSink) {
                // The file is streamed when the body is written rather than loaded first; each
                // writeTo call opens and closes its own stream and copies length bytes.
                this@asRequestBody.inputStream().use { inStream ->
                    sink.write(inStream.source(), length)
                }
            }
        }
    )
    .build()
