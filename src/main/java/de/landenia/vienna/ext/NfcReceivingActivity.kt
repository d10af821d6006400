package de.landenia.vienna.ext

import android.app.Activity
import android.nfc.NfcAdapter
import android.os.Bundle
import de.landenia.vienna.Constants
import de.landenia.vienna.storage.TimeEntry
import de.landenia.vienna.storage.User
import de.landenia.vienna.util.vibrate0
import splitties.systemservices.vibrator

/**
 * Receives NFC events from the OS and switches the work time of the current user
 */
class NfcReceivingActivity : Activity() {

    companion object {
        /**
         * Kept in the companion so the debounce time survives across activity instances, which are
         * created and finished per tap.
         */
        private var last = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Taps within NFC_COOLDOWN of the last handled one are ignored; the time is taken only
        // after a switch, so an ignored tap never extends the window.
        if (intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED && last + Constants.NFC_COOLDOWN < System.currentTimeMillis()) { // to prevent duplicates
            // Pause, vibrate, pause, vibrate
            vibrator.vibrate0(longArrayOf(0, 150, 150, 400))
            val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)?.toHexString()
            val schemeSpecificPart = intent.data?.schemeSpecificPart?.trimStart('/')

            User.currentUser.switchWorkTime(this, TimeEntry.Reason.NFC, id.orEmpty(), schemeSpecificPart.orEmpty())
            last = System.currentTimeMillis()
        }
        // Always finished, even when the intent is ignored, so the activity never stays visible.
        finish()
    }

    /** Extension function for ByteArray to convert to hex string */
    private fun ByteArray.toHexString(): String {
        val hexDigits = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F")
        var result = ""
        for (i in indices) {
            val unsignedInt = this[i].toInt() and 0xFF
            // Two upper-case digits per byte, high nibble first: byte -1 becomes 255, giving "FF".
            result += hexDigits[(unsignedInt shr 4) and 0xF] + hexDigits[(unsignedInt and 0xF)]
        }
        return result
    }
}
