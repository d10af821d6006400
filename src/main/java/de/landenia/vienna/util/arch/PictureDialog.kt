package de.landenia.vienna.util.arch

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import de.landenia.vienna.Preferences
import de.landenia.vienna.ext.ViennaLocation
import de.landenia.vienna.util.io.ImageFile
import de.landenia.vienna.util.requestPermission
import de.landenia.vienna.util.startIntentForResult

/**
 * Takes a photo as soon as it is created: asks for the camera permission, lets the camera app write
 * into a new [ImageFile], registers that file for upload and calls [onFinished] with the location
 * (or null) and the time. A cancelled capture ends without a call.
 */
abstract class PictureDialog(fragment: Fragment) {
    /**
     * Called only after a capture that returned OK and left the file in place; a denied permission
     * or a cancelled capture never calls it.
     */
    abstract fun onFinished(loc: Location?, file: ImageFile, time: Long)

    init {
        val activity = fragment.requireActivity()
        activity.requestPermission(arrayOf(Manifest.permission.CAMERA), {
            // The name has no extension, because ImageFile adds ".jpg" itself.
            val file = ImageFile("img_${System.currentTimeMillis()}")
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, file.uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startIntentForResult(intent) { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK && file.exists) {
                    // The time is taken when the result arrives, before the location lookup, so a
                    // slow location fix doesn't shift it.
                    val time = System.currentTimeMillis()
                    // The image is registered before the location is asked for, so its
                    // registration doesn't depend on the location callback.
                    Preferences.addPendingImage(file)
                    ViennaLocation.getLocation(activity) { loc -> onFinished(loc, file, time) }
                }
            }
        })
    }
}
