package de.landenia.vienna.util

import android.content.ContentValues
import android.content.res.Configuration
import android.database.Cursor
import android.location.LocationManager
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import de.landenia.vienna.util.standard.invert
import splitties.init.appCtx
import splitties.systemservices.connectivityManager
import splitties.systemservices.locationManager
import splitties.systemservices.nfcManager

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
            val connManager = connectivityManager
            val network = connManager.activeNetworkInfo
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
