package de.landenia.vienna.util.arch

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.landenia.vienna.util.Intents
import de.landenia.vienna.util.Permissions
import de.landenia.vienna.util.collections.Store

/**
 * Base of the app's activities: reads its arguments from the starting intent and hands permission
 * and activity results to [Permissions] and [Intents], where requestPermission and
 * startIntentForResult registered their handlers.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * With no extras it yields a fresh empty Bundle each time, not a stored one.
     */
    val args = Store { intent?.extras ?: Bundle() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs after super, so the framework's own dispatch happens before the app's handlers.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The deprecated callback is still used, because startIntentForResult results arrive through
     * it.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result. Intents matches it by requestCode.
        Intents.onActivityResult(requestCode, resultCode, data)
    }
}
