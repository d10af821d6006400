/*
 * Watches one target URI in a WebView and turns page callbacks for it into the started, finished
 * and errored hooks, which the two flags' setters fire; links that are not network URIs go to
 * Android instead of the WebView.
 */
package de.landenia.vienna.ui.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import de.landenia.vienna.util.open
import de.landenia.vienna.util.standard.isNetworkUri

abstract class ViennaWebClient(private val uri: Uri): WebViewClient() {

    /**
     * Setting true calls started(); setting false calls finished() only while errored is false,
     * and the hook runs before the field changes.
     */
    var loading = false
        set(value) {
            if (value) started() else if (!errored) finished()
            field = value
        }

    /**
     * Each true assignment calls errored(), even if the flag is already true.
     */
    var errored = false
        set(value) {
            if (value) errored()
            field = value
        }

    // Handles local URIs via Android intents
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val isNetworkUri = request.url.isNetworkUri()
        // Network URIs return false so the WebView loads them; others return true once an activity
        // opens them, or false if none can.
        return !isNetworkUri && try {
            //open via android
            val activity = view.context as? Activity ?: throw IllegalArgumentException("Wrong context")
            activity.open(request.url)
            return true
        } catch (ignored: ActivityNotFoundException) {
            false
        }
    }

    // Checks whether loading/loaded URI is set
    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (uri == Uri.parse(url)) {
            // Cleared first so an error from an earlier load cannot block finished().
            errored = false
            loading = true
        }
    }

    // Checks whether loading/loaded URI is set
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (uri == Uri.parse(url)) {
            loading = false
        }
    }

    // Handles errors while loading
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (uri == request.url) {
            // Set before loading is cleared, so the loading setter skips finished(); errors on
            // sub-resources with another URL are ignored.
            errored = true
            loading = false
        }
    }

    abstract fun errored()
    abstract fun finished()
    abstract fun started()
}
