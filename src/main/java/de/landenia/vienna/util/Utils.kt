/*
 * Runs work on a background thread and hands progress and results back to the main thread, and
 * builds resource URIs. Each runLater overload builds an AsyncRunner, which starts itself on
 * construction; the worker gets the runner so it can call postProgress, and both progress and the
 * result reach their callbacks through runOnMain.
 */
package de.landenia.vienna.util

import android.content.ContentResolver
import android.os.Handler
import android.os.Looper
import android.net.Uri
import androidx.annotation.AnyRes
import de.landenia.vienna.Log
import splitties.init.appCtx

object Utils {
    fun runOnMain(uiBlock: () -> Unit) {
        // The block is always queued on the main looper and never run inline, even when called
        // from the main thread.
        Handler(Looper.getMainLooper()).post(uiBlock)
    }

    fun runLater(name: String, worker: (AsyncRunner<Unit, Unit>) -> Unit) =
        AsyncRunner(name, worker, null, null)

    fun <Result> runLater(
        name: String,
        worker: (AsyncRunner<Unit, Result>) -> Result,
        callback: (Result) -> Unit
    ) = AsyncRunner(name, worker, callback, null)

    fun <Progress, Result> runLater(
        name: String,
        worker: (AsyncRunner<Progress, Result>) -> Result,
        callback: (Result) -> Unit,
        progress: (Progress) -> Unit
    ) = AsyncRunner(name, worker, callback, progress)

    fun resourceToUri(@AnyRes resId: Int): Uri {
        val r = appCtx.resources
        return Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + r.getResourcePackageName(resId)
                        + '/' + r.getResourceTypeName(resId)
                        + '/' + r.getResourceEntryName(resId)
        )
    }

    class AsyncRunner<Progress, Result>(
        name: String,
        private val worker: (AsyncRunner<Progress, Result>) -> Result,
        private val callback: ((Result) -> Unit)?,
        private val progress: ((Progress) -> Unit)?
    ) :
        Thread(name) {
        init {
            // The thread starts inside the constructor, so calling start() again would throw
            // IllegalThreadStateException.
            start()
        }

        fun postProgress(p: Progress) {
            progress?.let { runOnMain { it.invoke(p) } }
        }

        override fun run() {
            try {
                val res = worker.invoke(this)
                // The callback runs only when the worker returns normally; any exception other
                // than InterruptedException escapes to the thread's uncaught-exception handler.
                callback?.let { runOnMain { it.invoke(res) } }
            } catch (_: InterruptedException) {
                // Here name is the Thread's name, set from the constructor argument.
                Log.d("RunLater/$name", "interrupted")
            }
        }
    }
}
