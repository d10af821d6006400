package de.landenia.vienna.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import de.landenia.vienna.R
import de.landenia.vienna.util.standard.invert
import splitties.alertdialog.appcompat.alertDialog
import splitties.alertdialog.appcompat.message
import splitties.alertdialog.appcompat.okButton
import splitties.alertdialog.appcompat.titleResource
import splitties.init.appCtx
import splitties.systemservices.connectivityManager
import splitties.systemservices.locationManager
import splitties.systemservices.nfcManager
import java.util.concurrent.atomic.AtomicInteger

object Sys {
    /**
     * Reads true if night mode is forced on, or if the current configuration is already night (for
     * example when following the system). Setting false forces day mode, so the system setting is
     * no longer followed.
     */
    var nightMode: Boolean
        get() = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ||
                (appCtx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        set(night) = AppCompatDelegate.setDefaultNightMode(
            if (night) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )

    /**
     * No default NFC adapter means the device has no NFC hardware.
     */
    val hasNfc: Boolean get() = nfcManager.defaultAdapter != null

    /**
     * @returns `true` if either GPS or Network are enabled.
     */
    val locationEnabled: Boolean
        get() = locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /**
     * @returns `true` if a network connection can be established.
     */
    val networkAvailable: Boolean
        get() {
            // A missing active network counts as unavailable rather than failing.
            val network = connectivityManager.activeNetworkInfo
            return network?.isConnected ?: false
        }

    /**
     * Builds "k1 = ? AND k2 = ?" with one placeholder per key. Values are never put into the SQL
     * text. An empty map yields null, which matches every row.
     */
    private fun getWhere(where: Map<String, Any>): String? {
        val (keys, _) = where.toList().invert()
        return if (keys.isEmpty()) null else keys.joinToString(" AND ") { "$it = ?" }
    }

    /**
     * Values come out in the same order as the keys from getWhere, so each "?" binds to its own
     * key. Each value is passed as its toString(); an empty map yields null.
     */
    private fun getWhereArgs(where: Map<String, Any>): Array<String>? {
        val (_, values) = where.toList().invert()
        return if (values.isEmpty()) null else values.map { it.toString() }.toTypedArray()
    }

    /**
     * Queries a content provider.
     *
     * @param providerUri The `content:` URI to query
     * @param filter Key-Value pairs that will be translated to a SQL `WHERE` filter.
     *
     * @return The `content` entries matched by `filter`.
     */
    fun queryContent(providerUri: Uri, filter: Map<String, Any> = mapOf()): List<Map<String, Any?>>? {
        val resolver = appCtx.contentResolver
        // A null projection returns all columns. With an empty filter every row of the provider is
        // returned.
        val data = resolver.query(providerUri, null, getWhere(filter), getWhereArgs(filter), null)
        // A null cursor gives null rather than an empty list. The cursor is closed after reading,
        // even if reading throws.
        return data?.use { it.toList() }
    }

    /**
     * Update entries in a content provider.
     *
     *  @param providerUri The `content:` URI to query
     *  @param filter Key-Value pairs that will be translated to a SQL `WHERE` filter.
     *  @param valueBuilder Builder function used to supply the values of the `content` entries. The
     *  values are contained in the [ContentValues] variable.
     *
     *  @return The number of affected rows.
     */
    fun updateContent(providerUri: Uri, filter: Map<String, Any> = mapOf(), valueBuilder: ContentValues.() -> Unit): Int {
        val resolver = appCtx.contentResolver
        val values = ContentValues().apply(valueBuilder)
        // With an empty filter the update applies to every row.
        return resolver.update(providerUri, values, getWhere(filter), getWhereArgs(filter))
    }

    /**
     * Delete the `content` entries specified. The `content` entries are matched using [filter].
     *
     * @param providerUri The `content:` URI to query
     * @param filter Key-Value pairs that will be translated to a SQL `WHERE` filter.
     *
     * @return The number of affected rows.
     */
    fun deleteContent(providerUri: Uri, filter: Map<String, Any> = mapOf()): Int {
        val resolver = appCtx.contentResolver
        // With an empty filter every row of the provider is deleted.
        return resolver.delete(providerUri, getWhere(filter), getWhereArgs(filter))
    }

    /**
     * Integers are widened to Long and floats to Double, whatever the declared column type. A NULL
     * field maps to null.
     */
    private fun Cursor.getValue(i: Int): Any? {
        return when (this.getType(i)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> this.getLong(i)
            Cursor.FIELD_TYPE_FLOAT -> this.getDouble(i)
            Cursor.FIELD_TYPE_STRING -> this.getString(i)
            Cursor.FIELD_TYPE_BLOB -> this.getBlob(i)
            else -> throw IllegalStateException("Unknown table type '${this.getType(i)}'")
        }
    }

    /**
     * Reads from the cursor's current position onwards, so rows already passed are skipped. Each
     * row becomes a map from column name to value. Duplicate column names keep only the last
     * value.
     */
    fun Cursor.toList(): List<Map<String, Any?>> {
        val result: MutableList<MutableMap<String, Any?>> = mutableListOf()
        while (moveToNext()) {
            val entry = mutableMapOf<String, Any?>()
            (0 until columnCount).forEach {
                entry[getColumnName(it)] = getValue(it)
            }
            result.add(entry)
        }
        return result
    }
}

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
