/*
 * Checks runtime permissions and sends permission request results to stored callbacks.
 * onRequestPermissionsResult looks up the onGranted/onDenied pair for the request code and drops
 * it. It then calls onGranted only when no permission came back denied. rationales maps three
 * permissions to their explanation strings.
 */
package de.landenia.vienna.util

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import de.landenia.vienna.R
import splitties.init.appCtx

object Permissions {
    val rationales =
        mapOf(
            Manifest.permission.ACCESS_FINE_LOCATION to R.string.permRationaleLocation,
            Manifest.permission.WRITE_EXTERNAL_STORAGE to R.string.permRationaleStorage,
            Manifest.permission.CAMERA to R.string.permRationaleCamera
        )

    val hasLocationPerm: Boolean
        get() = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An unknown request code returns without calling anything. A known one is removed so its
        // callbacks run only once.
        val (onGranted, onDenied) =
            permissionResultHandlers[requestCode] ?: return
        permissionResultHandlers.remove(requestCode)
        val deniedPermissions = mutableListOf<String>()
        when {
            permissions.isEmpty() -> {
                // An empty permission array counts as denied, with an empty list.
                onDenied(deniedPermissions)
            }
            else -> {
                // grantResults is read at the same index as permissions, so the two arrays are
                // expected to line up.
                permissions.indices.forEach { i ->
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        deniedPermissions.add(permissions[i])
                    }
                }
                if (deniedPermissions.isEmpty()) {
                    onGranted()
                } else onDenied(deniedPermissions)
            }
        }
    }

    /**
     * True only if every listed permission is granted. With no arguments it returns true.
     */
    fun hasPermission(vararg perms: String) =
        perms.all {
            ContextCompat.checkSelfPermission(appCtx, it) == PackageManager.PERMISSION_GRANTED
        }
}
