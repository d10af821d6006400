/*
 * Drives the login screen: a typed password is hashed and handed to DataSyncer, whose progress
 * callback feeds two progress bars and whose completion callback either opens Main or shows the
 * error under the password field. Auto-login reuses the hash kept in Preferences once storage
 * permissions are granted. A cancel flag, reset on each attempt, stops a late completion from
 * acting after the user cancelled.
 */
package de.landenia.vienna.ui.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import de.landenia.vienna.Legacy
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.databinding.ALoginBinding
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.User
import de.landenia.vienna.util.requestPermission
import de.landenia.vienna.util.arch.BaseActivity
import de.landenia.vienna.util.arch.setVisible
import de.landenia.vienna.util.io.ImageFile
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import splitties.init.appCtx
import splitties.systemservices.inputMethodManager
import splitties.toast.createToast
import splitties.views.material.string

/**
 * Activity that handles the initial login.
 * If the password is correct, it starts [Main].
 * If the password was incorrect or the login failed due to connection errors, it stays here.
 */
class Login: BaseActivity() {
    /**
     * Defaults to true when the launching intent supplies no value, so a plain start tries the
     * stored hash at once.
     */
    val autoLogin: Boolean by args { true }

    private lateinit var binding: ALoginBinding
    /**
     * Read by the completion callback; set by cancelLogin and cleared at the start of every
     * tryLogin.
     */
    private var loginCancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ALoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener { loginFromView() }

        binding.progress.isIndeterminate = false
        binding.progress.max = 100
        binding.btnCancel.setOnClickListener { cancelLogin() }

        binding.version.text = appCtx.resources.getString(R.string.version, "2.4.1")

        // Lets the keyboard's send action trigger the same path as tapping the login button.
        binding.password.editText!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                binding.btnLogin.performClick()
                true
            } else {
                false
            }
        }
        binding.password.setOnClickListener { binding.password.error = null }

        // Tapping the version label wipes local state: preferences, the image mapping, everything
        // under filesDir (recursively) and all image files, then reloads the current user from
        // that emptied state.
        binding.version.setOnClickListener {
            Preferences.clear()

            ImageFile.ImageFileMapper.clear()
            filesDir.listFiles()?.forEach { delete(it) }
            ImageFile.list()?.forEach { it.delete() }
            User.reloadCurrentUser()

            createToast(R.string.loginDataCleared, Toast.LENGTH_LONG).show()
        }

        setProgressCancelVisible(false)

        // Denying the storage permissions closes the activity; only when they are granted are
        // Legacy.apply and auto-login run.
        requestPermission(arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ), {
            Legacy.apply()

            if (autoLogin)
                // With no stored hash, auto-login is skipped and the screen waits for input.
                Preferences.hashNullable?.let {
                    tryLogin(it, appCtx.resources.getString(R.string.loginAutologinFailed))
                }
        }, { finish() })
    }

    private fun loginFromView() {
        requestPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), {
            binding.password.clearFocus()

            // A blank password does nothing beyond clearing focus, so no sync is started.
            if (binding.password.string.isNotBlank()) {
                inputMethodManager.hideSoftInputFromWindow(binding.password.windowToken, 0)
                tryLogin(md5(binding.password.string), appCtx.resources.getString(R.string.loginPasswordInvalid))
            }
        })
    }

    private fun tryLogin(hash: String, failedMsg: String) {
        binding.progress.progress = 0
        binding.btnLogin.visibility = View.INVISIBLE

        setProgressCancelVisible(true)

        loginCancelled = false

        DataSyncer.runAsync(DataSyncer.Params(hash, DataSyncer.SyncReason.LOGIN), {
            binding.progressText.text = it.getMsg()
            binding.progressText2.text = it.getSecondaryMsg()
            // Upload and download stages pass a fraction in args[0]; 0.42 becomes 42 on the
            // secondary bar, any other stage resets it to 0.
            binding.progress2.progress =
                    if (it.msgRes == R.string.stageUpload || it.msgRes == R.string.stageDownload)
                        (it.args[0] as Double * 100).toInt()
                    else
                        0
            // Overall progress is the stage's position in ORDER scaled to 0–100; with five stages,
            // the third (index 2) gives 2 / 4 * 100 = 50.
            binding.progress.progress = ((DataSyncer.Stage.ORDER.indexOf(it.msgRes).toDouble() / (DataSyncer.Stage.ORDER.size - 1)) * 100).toInt()
        }, {
            // A cancelled attempt may still complete; returning here keeps it from opening Main or
            // overwriting the reset UI.
            if (loginCancelled) return@runAsync

            // Success needs both a set user and a stored hash equal to the one just tried.
            if (User.currentUser.isSet() && hash == Preferences.hashNullable) {
                val intent = Intent(this, Main::class.java)
                startActivity(intent)
                finish()
            } else {
                binding.btnLogin.visibility = View.VISIBLE

                setProgressCancelVisible(false)

                binding.password.editText!!.selectAll()
                binding.password.error = failedMsg + "\n" + it.msg
                binding.password.requestFocus()
                inputMethodManager.showSoftInput(binding.password, 0)
            }
        })
    }

    /**
     * Children are removed before their directory, since File.delete only removes empty
     * directories.
     */
    private fun delete(f: File) {
        if (f.isDirectory)
            f.listFiles()?.forEach { delete(it) }
        f.delete()
    }

    // *******************************
    // * PROGRESS STUFF
    // *******************************

    private fun cancelLogin() {
        loginCancelled = true
        DataSyncer.cancel()

        binding.btnLogin.visibility = View.VISIBLE

        setProgressCancelVisible(false)
    }

    private fun setProgressCancelVisible(visible: Boolean) {
        binding.progress.setVisible(visible)
        binding.progress2.setVisible(visible)
        binding.progressText.setVisible(visible)
        binding.progressText2.setVisible(visible)
        binding.btnCancel.setVisible(visible)
    }

    /**
     * The digest is read as a positive number and printed in hex, so leading zero digits are not
     * kept.
     */
    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        md.update(s.toByteArray(charset("UTF-8")))

        val digest = md.digest()
        val bigInt = BigInteger(1, digest)
        return bigInt.toString(16)
    }
}
