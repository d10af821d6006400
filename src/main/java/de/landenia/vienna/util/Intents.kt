/*
 * Keeps one-shot callbacks keyed by request code. enqueueResultHandler stores a callback and
 * returns its code, and onActivityResult runs the matching callback once.
 */
package de.landenia.vienna.util

import android.content.Intent

/**
 * Utility functions to work with [Intent]s.
 */
object Intents {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val handler = intentResultHandlers[requestCode]
        // Removed before the callback runs, so a repeated result for the same code returns false.
        intentResultHandlers.remove(requestCode)
        if (handler == null) return false
        handler(resultCode, data)
        return true
    }

    fun enqueueResultHandler(
        resultHandler: (resultCode: Int, data: Intent?) -> Unit,
        requestCode: Int = nextResultId.incrementAndGet()
    ): Int {
        intentResultHandlers[requestCode] = resultHandler
        return requestCode
    }
}
