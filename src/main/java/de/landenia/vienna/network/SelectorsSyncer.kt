/*
 * Fetches the selectors document from the API, writes it to selectors.json in the app's files
 * directory, then reloads Selectors. Any exception raised during that reload becomes
 * State.ERR_EXCEPTION, so the request state is returned only when the reload succeeds.
 */
package de.landenia.vienna.network

import com.squareup.moshi.JsonDataException
import de.landenia.vienna.Constants
import de.landenia.vienna.Preferences
import de.landenia.vienna.Selectors
import de.landenia.vienna.util.io.ReadableInputStream
import de.landenia.vienna.util.standard.SingleExecutor
import de.landenia.vienna.util.standard.Syncer
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import splitties.init.appCtx

object SelectorsSyncer : Syncer<String?>(SingleExecutor.LockMode.OVERRIDE, Constants.SELECTORS_SYNC_COOLDOWN, Constants.API_TIMEOUT) {

    override fun sync(params: String?): State {
        // A null params value falls back to the stored Preferences.hash before the request is
        // sent.
        val (state, stream) = sendRequest(Constants.selectors(), params ?: Preferences.hash)
        val read = stream?.let { ReadableInputStream(it) }
        // use closes the file stream before Selectors.reload runs. When no stream came back,
        // nothing is written but the reload still runs.
        read?.use { input ->
            File(appCtx.filesDir, "selectors.json").outputStream().use { out -> input.copyTo(out) }
        }

        return try {
            Selectors.reload()
            state
        } catch (e: JsonDataException) {
            log.e("invalid selectors file. Read: '${read?.current()}'", e)
            State.ERR_EXCEPTION
        } catch (e: EOFException) {
            log.e("invalid selectors file. Read: '${read?.current()}'", e)
            State.ERR_EXCEPTION
        } catch (e: FileNotFoundException) {
            log.d("no selectors file available", e)
            State.ERR_EXCEPTION
        } catch (e: Exception) {
            log.e("unknown exception", e)
            State.ERR_EXCEPTION
        }
    }
}
