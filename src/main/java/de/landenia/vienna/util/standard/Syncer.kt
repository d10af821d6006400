package de.landenia.vienna.util.standard

import de.landenia.vienna.Event
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.SyncDoneEvent
import de.landenia.vienna.SyncProgressEvent
import de.landenia.vienna.SyncStartedEvent
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.util.Sys
import de.landenia.vienna.util.io.CountingInputStream
import de.landenia.vienna.util.io.CountingRequestBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import splitties.init.appCtx
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

abstract class Syncer<Params>(lockMode: SingleExecutor.LockMode, cooldown: Long, timeout: Int,
                                 successState: State = State.DEFAULT)
    : SingleExecutor<Params, Syncer.State, Syncer.Stage>(lockMode, cooldown, successState) {
    // largest download size seen so far, used when the server sends no content length
    private var lastDownloadSize: Double? = null
    private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            .build()

    /**
     * True only when the previous run ended in DEFAULT. Any error state or custom state makes it
     * false.
     */
    val lastSyncWorked: Boolean get() = lastState == State.DEFAULT

    @Throws(FileNotFoundException::class, InterruptedException::class)
    override fun onRun(params: Params): State {
        SyncStartedEvent(this).post()
        // When offline, SyncDoneEvent and the FINISHED progress are not posted. Only
        // SyncStartedEvent has gone out.
        if (!Sys.networkAvailable)
            return State.ERR_OFFLINE
        val res = sync(params)
        DataSyncer.progress(DataSyncer.Stage.FINISHED)
        SyncDoneEvent(this, res).post()
        return res
    }

    /** sends a request to the server with the optionally given [uploadBody] and returns the
     *  received response if everything went well.
     *
     *  the client and its timeouts are set in the constructor.
     *
     *  it will also call [progress] (with [Stage.requestCreation], [Stage.UPLOAD_DATA_GEN],
     *  [Stage.CONNECTING], [Stage.upload] and [Stage.download]).
     *
     *  @param url: the url to send the [uploadBody] to. it'll be [appended][appendPass] with the pass
     *
     *  @return a [Response] with [State.DEFAULT][State.DEFAULT] and the response data on success.
     *  On failure [Response.data] will be null and [Response.error] non-null.
     */
    protected fun sendRequest(url: String, hash: String = Preferences.hash, uploadBody: RequestBody? = null): Response {
        progress(Stage.requestCreation(url))
        val request = Request.Builder().url(appendPass(url, hash))
        progress(Stage.UPLOAD_DATA_GEN)

        // A body is only attached when uploads are enabled and one is given. Otherwise the builder
        // stays a GET request.
        if (UPLOAD_ENABLED && (uploadBody != null))
            request.post(CountingRequestBody(uploadBody) { bytes ->
                progress(when {
                    // Once every body byte is counted, progress moves straight to download at 0.0.
                    // The upload fraction is only reported while bytes are below the content
                    // length.
                    bytes >= uploadBody.contentLength() -> Stage.download(0.0)
                    else -> Stage.upload(bytes / uploadBody.contentLength().toDouble())
                })
            })

        progress(Stage.CONNECTING)
        try {
            val res = client.newCall(request.build()).execute()
            // Any status other than 200 closes the response and is thrown here, so the catch below
            // turns it into ERR_EXCEPTION with the status in the message.
            if (res.code != 200)
                throw Exception("Server returned ${res.code}").also { res.close() }
            val body = res.body ?: throw NoAnswerException("null response data")
            val stream = body.byteStream()
            val response = CountingInputStream(stream)
            response.addListener { bytes ->
                val length = maxOf(positiveOnly(body.contentLength())?.toDouble() ?: lastDownloadSize ?: Double.NaN,
                        bytes.toDouble())
                progress(Stage.download(bytes.toDouble() / length))
                // The recorded size is kept across requests, so later downloads without a content
                // length reuse it. When it stays NaN, progress is reported as NaN.
                lastDownloadSize = length
            }
            // The response body stays open. The caller reads and closes the returned stream, and
            // download progress is reported as it is read.
            return Response(State.DEFAULT, response, null)
        } catch (e: Exception) {
            // Builds a failed Response with null data and the given error, and logs the message
            // with the url attached.
            fun logFailure(msg: (String, Throwable?, Map<String, String>) -> Unit, state: State,
                           ex: Throwable) = Response(state, null, ex).also {
                msg.invoke(ex.message ?: ex.toString(), ex, mapOf("url" to url))
            }

            // Timeouts and unknown hosts, also inside an ExecutionException, map to ERR_NO_ANSWER.
            // Interrupts and cancellations map to ERR_CANCELLATION and are logged at debug level.
            // Everything else maps to ERR_EXCEPTION and is logged as an error.
            return when (e) {
                is SocketTimeoutException, is UnknownHostException ->
                    logFailure(log::d, State.ERR_NO_ANSWER, NoAnswerException(e.message ?: e.javaClass.simpleName, e))
                is CancellationException, is InterruptedException, is InterruptedIOException ->
                    logFailure(log::d, State.ERR_CANCELLATION, CancellationException("cancelled"))
                is ExecutionException -> e.cause.let { cause ->
                    when (cause) {
                        is TimeoutException, is UnknownHostException ->
                            logFailure(log::d, State.ERR_NO_ANSWER, NoAnswerException(
                                    cause.message ?: cause.javaClass.simpleName, cause))
                        else -> logFailure(log::e, State.ERR_EXCEPTION, Exception("request execution threw exception", cause))
                    }
                }
                else -> logFailure(log::e, State.ERR_EXCEPTION, Exception("request threw exception", e))
            }
        }
    }

    /**
     * Maps negative lengths, such as an unknown content length, to null.
     */
    private fun positiveOnly(input: Long) = if (input >= 0) input else null

    /**
     * Every stage is also posted as an event before the superclass handles it.
     */
    override fun progress(progress: Stage) {
        SyncProgressEvent(this, progress).post()
        super.progress(progress)
    }

    /** the actual method to synchronize with the server.
     *
     *  it's only run when [the network is available][Sys.networkAvailable]! when not, [State.ERR_OFFLINE] will be
     *  returned.
     *
     *  @return the state
     */
    @Throws(FileNotFoundException::class, InterruptedException::class)
    protected abstract fun sync(params: Params): State

    /**
     * States compare by identity. Each companion constant is created once and named after its
     * property.
     */
    open class State(val name: String, val msgRes: Int) {
        companion object {
            val ERR_OFFLINE by Named { State(it, R.string.syncResultErrOffline) }
            val ERR_CANCELLATION by Named { State(it, R.string.syncResultErrCancellation) }
            val DEFAULT by Named { State(it, R.string.syncResultDefault) }
            val ERR_NO_ANSWER by Named { State(it, R.string.syncResultErrNoAnswer) }
            val ERR_EXCEPTION by Named { State(it, R.string.syncResultErrException) }
        }

        /** gets the state's message (is [msgRes])  */
        val msg: String get() = appCtx.resources.getString(msgRes)
        override fun toString(): String = name
    }

    open class Stage(val msgRes: Int, private val secondaryRes: Int? = null, vararg val args: Any) {
        fun getMsg(vararg format: Any) = appCtx.resources.getString(msgRes, *format)
        fun getSecondaryMsg() = secondaryRes?.let {
            appCtx.resources.getString(it, *args)
        } ?: ""

        /**
         * Shows only the arguments, not the resource ids.
         */
        override fun toString(): String = "${Arrays.toString(args)})"

        companion object {
            fun requestCreation(url: String) = Stage(R.string.stageRequestCreation, args = *arrayOf(url))
            val UPLOAD_DATA_GEN = Stage(R.string.stageUploadDataGen)
            val CONNECTING = Stage(R.string.stageConnecting)
            fun upload(perc: Double) = Stage(R.string.stageUpload, R.string.stageUploadProgress, perc)
            fun download(perc: Double) = Stage(R.string.stageDownload, R.string.stageDownloadProgress, perc)
        }
    }

    class NoAnswerException(msg: String, e: Throwable? = null) : Exception(msg, e)

    data class Response(val state: State, val data: InputStream?, val error: Throwable?)

    companion object {
        private const val UPLOAD_ENABLED = true // false: request bodies are not uploaded

        /** appends pass=[pass] to the [url] (if it hasn't been added already).
         *
         *  @return the (new) url
         *
         *  @param pass  the (optional) [hash][Preferences.hash] to use
         */
        fun appendPass(url: String, pass: String = Preferences.hash) =
                if (!url.contains("pass=")) "$url${if ('?' in url) '&' else '?'}pass=$pass" else url
    }
}
