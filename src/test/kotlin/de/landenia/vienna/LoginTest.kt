/*
 * Tests the Login screen against the mock server. The login helper types a password, clicks the
 * button and answers permission requests before and after the click. The tests then check the
 * started activity, the stored hash, the query that was sent and the error text. Further cases
 * cover an empty server answer followed by a right password, a blank password, auto-login with a
 * stored hash, and clearing all data by tapping the version.
 */
package de.landenia.vienna

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.activities.Login
import de.landenia.vienna.ui.activities.Main
import de.landenia.vienna.util.collections.putArgs
import de.landenia.vienna.util.io.ImageFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import splitties.init.appCtx

class LoginTest : AppTest() {
    /**
     * By default a new Login is started and its first permission request is answered. Passing an
     * existing Login reuses it for a second attempt.
     */
    private fun login(password: String, login: Login = start(Login::class.java).also { answerPermissions(it) }): Login {
        login.findViewById<TextInputLayout>(R.id.password).editText!!.setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        // The click may raise a permission request, and answerPermissions returns null when none
        // is pending.
        answerPermissions(login)
        return login
    }

    @Test
    fun rightPasswordOpensMain() {
        val login = login(PASSWORD)
        // Waits because the login sync runs on its own thread and posts its result back through
        // the main looper.
        waitFor("Main") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(Main::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(HASH, Preferences.hash)
        assertEquals(setOf(101, 102), User.currentUser.contracts.keys)
        // The first request to /api4sql carries HASH as its whole query.
        assertEquals("pass=$HASH", uploads().first().requestUrl!!.query)
    }

    @Test
    fun wrongPasswordShowsError() {
        // An empty answer body leads to the invalid-hash error, shown under the login message.
        answers["/api4sql"] = ""
        val login = login("falsch")
        val password = login.findViewById<TextInputLayout>(R.id.password)
        waitFor("error") { password.error != null }
        assertEquals(login.getString(R.string.loginPasswordInvalid) + "\n" + login.getString(R.string.syncResultErrInvalidHash), password.error.toString())
        assertNull(shadowOf(login).nextStartedActivity)
        // After the failed attempt the login button is visible again.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnLogin).visibility)
    }

    /** A wrong password gets empty answers and stores no selectors, so the right one loads them first. */
    @Test
    fun wrongThenRightPasswordLoadsSelectors() {
        // With both endpoints empty the error is syncResultErrException instead, unlike the
        // invalid-hash case above.
        answers["/api4sql"] = ""
        answers["/api4auswahlfelder"] = ""
        val login = login("falsch")
        val password = login.findViewById<TextInputLayout>(R.id.password)
        waitFor("error") { password.error != null }
        assertEquals(login.getString(R.string.loginPasswordInvalid) + "\n" + login.getString(R.string.syncResultErrException), password.error.toString())

        answers["/api4sql"] = USER_JSON
        answers["/api4auswahlfelder"] = SELECTORS_JSON
        // The second attempt reuses the same Login, whose permission request was already answered.
        login(PASSWORD, login)
        waitFor("Main") { shadowOf(login).peekNextStartedActivity() != null }
        awaitSyncs()
        assertEquals("pass=$HASH", uploads("/api4auswahlfelder").last().requestUrl!!.query)
        // The jobs list starts with an empty entry, followed by the two einbauteile values from
        // SELECTORS_JSON.
        assertEquals(listOf("", "Schachtdeckel D400 rund", "Straßenablauf 50x50"), Selectors.jobs)
    }

    /** A blank password sends nothing. */
    @Test
    fun blankPasswordIsIgnored() {
        val login = login("   ")
        awaitSyncs()
        assertTrue(uploads().isEmpty())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.btnCancel).visibility)
    }

    /** The stored hash logs in by itself, unless Main's sign-out turned auto-login off. */
    @Test
    fun autoLoginWithStoredHash() {
        // The stored hash is in place before either Login starts.
        Preferences.hashNullable = HASH
        // With autoLogin false no upload happens, even though a hash is stored.
        val off = start(Login::class.java, Intent(appCtx, Login::class.java).putArgs(Login::autoLogin to false))
        answerPermissions(off)
        awaitSyncs()
        assertTrue(uploads().isEmpty())

        val login = start(Login::class.java)
        answerPermissions(login)
        waitFor("Main") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(Main::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Exactly one /api4sql request was made, which shows the first Login sent nothing.
        assertEquals("pass=$HASH", uploads().single().requestUrl!!.query)
    }

    /** Tapping the version clears the stored data, the images and the current user. */
    @Test
    fun versionTapClearsData() {
        loggedIn()
        // Writes a one-byte image so that the clear has something to remove.
        ImageFile("m1").write { it.write(byteArrayOf(1)) }
        val login = start(Login::class.java, Intent(appCtx, Login::class.java).putArgs(Login::autoLogin to false))
        login.findViewById<TextView>(R.id.version).performClick()
        assertEquals("", Preferences.hash)
        assertEquals(emptyList<ImageFile>(), ImageFile.list())
        // Everything in the internal files folder must be gone, not just the stored user.
        assertTrue(appCtx.filesDir.listFiles()!!.isEmpty())
        assertFalse(User.currentUser.isSet())
        assertEquals(login.getString(R.string.loginDataCleared), ShadowToast.getTextOfLatestToast())
    }
}
