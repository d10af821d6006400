package de.landenia.vienna.util.arch

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View

/** A filter that paints a drawable in [color]. */
fun colorize(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

/**
 * Needed because both functions compile to a static colorize(int) in one class: the receiver
 * becomes the first parameter, and the two JVM signatures would clash.
 */
@JvmName("colorizeColor")
fun Int.colorize(): ColorFilter = colorize(this)

/** Shows the view, or removes it from the layout. */
fun View.setVisible(visible: Boolean) {
    // GONE, not INVISIBLE, so the hidden view takes no space in the layout.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Write-only: sets the background to a drawable resource (0 removes it). */
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("write-only")
    set(value) = setBackgroundResource(value)
