// Stand-in for Splitties' toast module, which no registry here serves: only the members the app calls.
package splitties.toast

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.createToast(@StringRes msgResId: Int, duration: Int): Toast = Toast.makeText(this, msgResId, duration)

@JvmName("createToastIn")
fun createToast(context: Context, @StringRes msgResId: Int, duration: Int): Toast = context.createToast(msgResId, duration)
