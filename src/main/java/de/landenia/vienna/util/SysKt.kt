@file:JvmName("SysKt")

package de.landenia.vienna.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.ActivityCompat
import de.landenia.vienna.R
import splitties.alertdialog.appcompat.alertDialog
import splitties.alertdialog.appcompat.message
import splitties.alertdialog.appcompat.okButton
import splitties.alertdialog.appcompat.titleResource
import splitties.init.appCtx
import java.util.concurrent.atomic.AtomicInteger

/**
 * If no app handles the URI, this shows a dialog instead of throwing. The dialog names the last
 * path segment, or the whole URI if there is none.
 */
fun Activity.open(uri: Uri, flags: Int? = null) = try {
    startActivity(Intent(Intent.ACTION_VIEW).apply {
        data = uri
        if (flags != null) {
            addFlags(flags)
        }
    })
} catch (_: ActivityNotFoundException) {
    val dialog = alertDialog {
        titleResource = R.string.openActivityFailed
        message = appCtx.resources.getString(
            R.string.openActivityFailedMessage,
            uri.lastPathSegment ?: uri.toString()
        )
        okButton()
    }
    dialog.show()
}

private val nextPermId = AtomicInteger()
internal val permissionResultHandlers = mutableMapOf<Int, Pair<() -> Unit, (List<String>) -> Unit>>()

/**
 * Requests a list of Permissions or invokes `onSuccess` directly, if all Permissions were already
 * granted. When successful, `onSuccess` will be invoked in any case. `onFailed` will be invoked, if
 * the request failed/was denied.
 */
fun Activity?.requestPermission(
    perms: Array<String>,
    onSuccess: () -> Unit = {},
    onFailed: (List<String>) -> Unit = {}
) {
    // When every permission is already held, onSuccess runs at once. A SecurityException thrown
    // from it is reported as a failure with an empty list.
    if (Permissions.hasPermission(*perms)) {
        try {
            onSuccess()
        } catch (_: SecurityException) {
            onFailed(listOf())
        }
        return
    }

    // Without an activity no permission request can be shown
    if (this == null) {
        onFailed(perms.toList())
        return
    }

    // The id is the request code that links the later permission result back to this pair of
    // handlers. It stays in the map until something removes it.
    val id = nextPermId.incrementAndGet()
    permissionResultHandlers[id] = onSuccess to onFailed

    // A rationale is shown only for permissions the platform says need one. Permissions without an
    // entry in rationales add no text.
    val filtered = perms.filter { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
    val msg = filtered.mapNotNull { Permissions.rationales[it] }
        .joinToString("\n\n") { appCtx.resources.getString(it) }

    if (msg.isBlank()) {
        ActivityCompat.requestPermissions(this, perms, id)
    } else {
        val title = appCtx.resources.getString(R.string.permRationaleTitle)
        val dialog = alertDialog(title, msg) {
            // The request is made only once the rationale dialog is dismissed, so the user reads
            // it first.
            setOnDismissListener { ActivityCompat.requestPermissions(this@requestPermission, perms, id) }
        }
        dialog.show()
    }
}

internal val nextResultId = AtomicInteger()
internal val intentResultHandlers = mutableMapOf<Int, (Int, Intent?) -> Unit>()

/**
 * Call [startActivityForResult(...)][android.app.Activity.startActivityForResult] with
 * [resultHandler] as the handler for the result.
 */
fun Activity.startIntentForResult(intent: Intent, resultHandler: ActivityResultListener) {
    startActivityForResult(intent, Intents.enqueueResultHandler(resultHandler))
}

/**
 * From API 26 a VibrationEffect waveform is used, and below that the older pattern call. A repeat
 * of -1 plays the pattern once.
 */
fun Vibrator.vibrate0(pattern: LongArray, repeat: Int = -1) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        vibrate(VibrationEffect.createWaveform(pattern, repeat))
    else
        vibrate(pattern, repeat)
}
