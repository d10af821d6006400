/*
 * Shows a page from a live WebView when it loads, and otherwise from a second WebView holding the
 * page's last saved web archive, with a no-wifi icon. load() points the offline view at the
 * archive file from WebDataPreloader, installs a fresh client on the live view and starts the
 * online load. The client's hooks switch between the ONLINE and OFFLINE layouts and, on success,
 * save a new archive. A watchdog drops to offline if loading runs past Constants.WEBVIEW_TIMEOUT.
 * Both views' states, the layout and whether a load finished survive instance-state saving through
 * SavedState.
 */
package de.landenia.vienna.ui.web

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import de.landenia.vienna.Constants
import de.landenia.vienna.Log
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.storage.WebDataPreloader
import de.landenia.vienna.ui.web.ViennaWebView.Visibility.OFFLINE
import de.landenia.vienna.ui.web.ViennaWebView.Visibility.ONLINE
import de.landenia.vienna.util.Sys
import de.landenia.vienna.util.Utils
import de.landenia.vienna.util.arch.setVisible
import de.landenia.vienna.util.standard.Syncer
import java.io.File
import splitties.init.appCtx

class ViennaWebView : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Set only when a load finishes without error; if still false on restore, load is called
     * again.
     */
    private var loadComplete = false
    private var url: String = ""
    private val web = WebView(context).apply { id = R.id.webOnline }
    private val offlineWeb = WebView(context).apply { id = R.id.webOffline }
    private val offlineWarning = ImageView(context).apply { id = R.id.webWarning }
    private var visibility = OFFLINE
    /**
     * The client of the most recent load; watchdogs of older clients compare against it and do
     * nothing.
     */
    private var client: ViennaWebClientImpl? = null

    @Suppress("DEPRECATION")
    inner class ViennaWebClientImpl(private val uri: Uri, private val localFile: File): ViennaWebClient(uri) {

        /**
         * Creation time, so log lines show milliseconds elapsed since this load began.
         */
        private val start = System.currentTimeMillis()

        private fun log(msg: String) = Log.d("WEB", "[${System.currentTimeMillis() - start}] $uri: $msg")

        override fun started() {
            log("loading")
            // Watchdog: give up on the online page if it is still loading after the delay, unless a
            // later load has replaced this client
            Utils.runLater("ViennaWebView watchdog", { Thread.sleep(Constants.WEBVIEW_TIMEOUT) }) {
                if (loading && client === this) {
                    log("timeout")
                    // Setting errored first switches to OFFLINE through errored(), so clearing
                    // loading afterwards skips finished().
                    errored = true
                    web.stopLoading()
                    loading = false
                }
            }
        }

        override fun finished() {
            loadComplete = true
            if (!errored) {
                log("online")
                // The archive written here is what load() shows in offlineWeb the next time this
                // URI is loaded.
                web.saveWebArchive(localFile.toString())
                setVisibility(ONLINE)
            }
        }

        override fun errored() {
            log("offline")
            setVisibility(OFFLINE)
        }
    }

    init {
        // Both views get the same settings; file access lets offlineWeb open the local archive
        // file.
        for (webview in listOf(web, offlineWeb)) {
            with(webview.settings) {
                setAppCachePath(appCtx.cacheDir.absolutePath)
                allowFileAccess = true
                setAppCacheEnabled(true)
                javaScriptEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
                domStorageEnabled = true
                // Dark rendering is only requested in night mode, and each call only where the
                // WebView supports that feature.
                if (Sys.nightMode) {
                    @Suppress("DEPRECATION")
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                        WebSettingsCompat.setForceDark(this, WebSettingsCompat.FORCE_DARK_ON)
                    }
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                        WebSettingsCompat.setForceDarkStrategy(this, WebSettingsCompat.DARK_STRATEGY_USER_AGENT_DARKENING_ONLY)
                    }
                }
            }
        }

        offlineWarning.setImageResource(R.drawable.no_wifi)
        offlineWarning.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END or Gravity.TOP
        }

        // Later children draw on top: the icon over offlineWeb, and offlineWeb over web.
        addView(web)
        addView(offlineWeb)
        addView(offlineWarning)
    }

    /**
     * True when the shown WebView is at its top; in OFFLINE, for example, only offlineWeb's
     * scrollY of 0 counts.
     */
    fun scrollCountsForRefresh(): Boolean = when (visibility) {
        ONLINE -> web.scrollY == 0
        OFFLINE -> offlineWeb.scrollY == 0
    }

    override fun onSaveInstanceState() = super.onSaveInstanceState()!!.let { superState -> SavedState(superState).also { state ->
        state.webState = Bundle().also { web.saveState(it) }
        state.offlineWebState = Bundle().also { offlineWeb.saveState(it) }
        state.visibility = visibility
        state.loadComplete = loadComplete
    } }

    override fun onRestoreInstanceState(state: Parcelable?) = if (state !is SavedState) super.onRestoreInstanceState(state) else {
        super.onRestoreInstanceState(state.superState)
        web.restoreState(state.webState)
        offlineWeb.restoreState(state.offlineWebState)
        visibility = state.visibility
        loadComplete = state.loadComplete
        setVisibility(visibility)
        // Only an unfinished load is started again; a finished one keeps the restored pages.
        if (!loadComplete) load(url) else Unit
    }

    fun setVisibility(v: Visibility) {
        visibility = v
        web.setVisible(v.vWeb)
        offlineWarning.setVisible(v.vOfflineWarning)
        offlineWeb.setVisible(v.vOfflineWeb)
    }

    fun load(urlToLoad: String) {
        // The URL is rewritten by Syncer.appendPass before parsing, so the archive file and the
        // URI the client matches both come from the rewritten form.
        url = Syncer.appendPass(urlToLoad)
        val uri = Uri.parse(url)
        val localFile = WebDataPreloader.fileForUri(uri)
        // Falls back to the R.drawable.addphoto resource when no archive exists yet.
        offlineWeb.loadUrl((if (localFile.exists()) Uri.fromFile(localFile) else Utils.resourceToUri(R.drawable.addphoto)).toString())
        // Installed before loadUrl so the first callbacks reach it; replacing client also silences
        // the previous load's watchdog.
        web.webViewClient = ViennaWebClientImpl(uri, localFile).also { client = it }
        // With an empty Preferences.hash no online load happens and the offline layout shows.
        if (Preferences.hash.isEmpty())
            setVisibility(OFFLINE)
        else
            web.loadUrl(url)
    }

    class SavedState : View.BaseSavedState {

        internal var webState: Bundle = Bundle()
        internal var offlineWebState: Bundle = Bundle()
        internal var visibility: Visibility = OFFLINE
        internal var loadComplete = false

        constructor(superState: Parcelable) : super(superState)

        /**
         * Reads in the same order writeToParcel writes: both bundles, loadComplete as 0 or 1, then
         * the visibility ordinal.
         */
        private constructor(p: Parcel) : super(p) {
            webState = p.readBundle(SavedState::class.java.classLoader)!!
            offlineWebState = p.readBundle(SavedState::class.java.classLoader)!!
            loadComplete = p.readInt() == 1
            visibility = Visibility.values()[p.readInt()]
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeBundle(webState)
            out.writeBundle(offlineWebState)
            out.writeInt(if (loadComplete) 1 else 0)
            // Stored as an ordinal, so reordering the Visibility constants changes what saved
            // states restore to.
            out.writeInt(visibility.ordinal)
        }

        companion object {
            @JvmField
            val CREATOR = object: Parcelable.Creator<SavedState> {
                override fun createFromParcel(p: Parcel) = SavedState(p)
                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }

    /**
     * Each constant lists which of web, offlineWarning and offlineWeb is visible; ONLINE shows
     * only the live view.
     */
    enum class Visibility(internal val vWeb: Boolean, internal val vOfflineWarning: Boolean, internal val vOfflineWeb: Boolean) {
        ONLINE (true , false, false),
        OFFLINE(false, true , true )
    }
}
