package de.landenia.vienna

import android.app.Application
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import splitties.init.injectAsAppCtx

/**
 * This is the application class, with all the necessary startup stuff.
 */
class ViennaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        injectAsAppCtx()
        //initializing the crash reporting tool sentry.io
        SentryAndroid.init(this) { options: SentryAndroidOptions ->
            //enabling automatic session tracking
            options.isEnableAutoSessionTracking = true
        }

        // Failing to load the selectors must not stop app start, so any exception from the reload
        // is swallowed.
        try {
            Selectors.reload()
        } catch (_: Exception) {
        }
    }
}
