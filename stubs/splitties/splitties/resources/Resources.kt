// Stand-in for Splitties' resources module, which no registry here serves: only the members the app calls.
package splitties.resources

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import splitties.init.appCtx

/** The colour that the context's theme gives the attribute [attr]. */
fun Context.styledColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) throw IllegalArgumentException("Attribute not set in theme: $attr")
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

fun View.styledColor(@AttrRes attr: Int): Int = context.styledColor(attr)

fun Context.drawable(@DrawableRes drawableResId: Int): Drawable? = ContextCompat.getDrawable(this, drawableResId)

fun appStr(@StringRes stringResId: Int, vararg formatArgs: Any): String = appCtx.getString(stringResId, *formatArgs)
