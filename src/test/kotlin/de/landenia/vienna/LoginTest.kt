package de.landenia.vienna

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.activities.Login
import de.landenia.vienna.ui.activities.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    private fun login(password: String): Login {
        val login = start(Login::class.java)
        answerPermissions(login)
        login.findViewById<TextInputLayout>(R.id.password).editText!!.setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        answerPermissions(login)
        return login
    }

    @Test
    fun rightPasswordOpensMain() {
        val login = login(PASSWORD)
        waitFor("Main") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(Main::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(HASH, Preferences.hash)
        assertEquals(setOf(101, 102), User.currentUser.contracts.keys)
        assertEquals("pass=$HASH", uploads().first().requestUrl!!.query)
    }

    @Test
    fun wrongPasswordShowsError() {
        answers["/api4sql"] = ""
        val login = login("falsch")
        val password = login.findViewById<TextInputLayout>(R.id.password)
        waitFor("error") { password.error != null }
        assertEquals(login.getString(R.string.loginPasswordInvalid) + "\n" + login.getString(R.string.syncResultErrInvalidHash), password.error.toString())
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnLogin).visibility)
    }
}
