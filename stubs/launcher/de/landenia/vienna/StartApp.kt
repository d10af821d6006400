// Launcher, not a test: Robolectric stands in for the device and does the host's part. It starts
// ViennaApp from the manifest and the launcher activity Login, answers its permission requests as a
// user would (answerPermissions, shared with the tests), types the password given as
// -Dvienna.password, taps login and prints what the screen then shows. Run by stubs/start.sh
// (Maven profile "start"), never by the test run.
package de.landenia.vienna

import android.app.Activity
import android.location.LocationManager
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import de.landenia.vienna.ui.activities.Login
import de.landenia.vienna.ui.activities.Main
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import splitties.systemservices.locationManager

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val out = StringBuilder()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        answerPermissions(login)

        val password = login.findViewById<TextInputLayout>(R.id.password)
        password.editText!!.setText(System.getProperty("vienna.password").orEmpty())
        login.findViewById<View>(R.id.btnLogin).performClick()
        answerPermissions(login)

        // The sync runs on its own thread and reports back through the main looper.
        val deadline = System.currentTimeMillis() + 60_000
        var next = shadowOf(login).nextStartedActivity
        while (next == null && password.error == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(login).nextStartedActivity
        }
        val screen: Activity = if (next != null) {
            Robolectric.buildActivity(Main::class.java, next).setup().get().also { main ->
                repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
                answerPermissions(main)
            }
        } else login
        print("${screen.javaClass.simpleName} (${(screen as AppCompatActivity).supportActionBar?.title ?: app.getString(R.string.app_name)})", screen.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { print("Dialog", it.window!!.decorView) }
        val file = File(System.getProperty("vienna.screen", "target/screen.txt"))
        file.writeText(out.toString())
        println(out)
    }

    /** Lists the texts that are shown, in screen order. */
    private fun print(title: String, root: View) {
        out.append("== $title ==\n")
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.append((if (v.transformationMethod is PasswordTransformationMethod) "••••" else v.text.toString()).replace(Regex("\\s*\n\\s*"), " / ").trim()).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }
}
