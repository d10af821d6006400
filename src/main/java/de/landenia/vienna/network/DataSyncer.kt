/*
 * Uploads the user's local changes to the server and replaces the stored user data with the
 * server's reply. A sync first makes sure selectors are synced: it blocks the first time and runs
 * them in the background afterwards. It then serializes the diff against an original snapshot,
 * posts it as a multipart form and deserializes the response. The response is saved unless the
 * local user changed while the request was running; in that case it recurses with the snapshot as
 * the new original. Outcomes are Syncer.State values, extended here by two error states.
 */
package de.landenia.vienna.network

import de.landenia.vienna.Constants
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.storage.ApiMapper
import de.landenia.vienna.storage.User
import de.landenia.vienna.util.standard.Named
import de.landenia.vienna.util.standard.SingleExecutor
import de.landenia.vienna.util.standard.Syncer
import okhttp3.MultipartBody
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException

object DataSyncer :
    Syncer<DataSyncer.Params>(SingleExecutor.LockMode.OVERRIDE, Constants.SYNC_COOLDOWN, Constants.API_TIMEOUT) {

    private var nextSyncId = 0
    @Throws(FileNotFoundException::class, InterruptedException::class)
    override fun onRun(params: Params): Syncer.State {
        // The counter only tags start and finish log lines so overlapping runs can be told apart;
        // it starts at 0.
        val syncId = nextSyncId++
        log.i("Sync $syncId started")
        val result = super.onRun(params)
        log.i("Sync $syncId finished: $result")
        return result
    }

    override fun sync(params: Params): Syncer.State {
        // A positive last success time means selectors synced before, so they refresh in the
        // background. Otherwise a forced blocking sync must return DEFAULT, and any other state
        // ends this sync with that state.
        if (Preferences.lastSuccessTime(SelectorsSyncer) > 0) {
            SelectorsSyncer.runAsync(params.hash)
        } else {
            val selectorsSyncRes =
                SelectorsSyncer.run(params.hash, force = true)
            if (selectorsSyncRes != Syncer.State.DEFAULT) return selectorsSyncRes
        }

        // The third component is the Params field orig, named submitted here. It is the baseline
        // the diff is computed against.
        val (hash, reason, submitted) = params

        User.currentUser.saveInBackground()

        // This snapshot is taken before the upload so that edits made while the request is in
        // flight can be detected later.
        val currentUser = User.currentUser.deepCopy()

        val url = Constants.userdata()

        val diff = ApiMapper.serializeDiff(submitted, reason).also {
            log.i("upload: $it")
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("datenstring", diff)
            .build()

        val (syncRes, newUserdataStream) = sendRequest(url, hash, body)

        // A null stream means the request produced no data; syncRes then carries the failure
        // state.
        if (newUserdataStream == null) return syncRes

        progress(Stage.DESERIALIZING)
        val newUserdata = try {
            // A null result from deserialize is reported as an invalid hash rather than malformed
            // data.
            ApiMapper.deserialize(newUserdataStream) ?: return State.ERR_INVALID_PASS
        } catch (e: ApiMapper.DeserializationException) {
            log.e(
                "Could not deserialize data from server", e, mapOf("json" to e.serializedJson)
            )
            return State.ERR_MALFORMED
        } catch (e: InterruptedIOException) {
            log.d("Data sync timeout", e)
            return Syncer.State.ERR_NO_ANSWER
        }

        progress(Stage.SAVING)
        // If the user changed during the request, the reply is dropped and the sync repeats with
        // the snapshot as orig, so only the newer edits are sent.
        return if (!ApiMapper.diff(currentUser, User.currentUser).hasNoChanges()) {
            log.i("Re-syncing")
            sync(params.copy(orig = currentUser))
        } else try {
            // The hash is stored only once a response has been received and the user is unchanged.
            // Then the reply becomes both original and modified copy before the current user is
            // reloaded.
            Preferences.hashNullable = hash
            newUserdata.saveAsOrig()
            newUserdata.saveAsModified()
            User.reloadCurrentUser()
            Syncer.State.DEFAULT
        } catch (e: IOException) {
            log.e("Could not save new Userdata", e)
            Syncer.State.ERR_EXCEPTION
        }
    }

    @Suppress("ClassName")
    class State private constructor(name: String, msgRes: Int) : Syncer.State(name, msgRes) {
        companion object {
            val ERR_MALFORMED by Named { State(it, R.string.syncResultErrMalformed) }
            val ERR_INVALID_PASS by Named { State(it, R.string.syncResultErrInvalidHash) }
        }
    }

    class Stage(msgRes: Int, secondaryRes: Int? = null) :
        Syncer.Stage(msgRes, secondaryRes) {
        companion object {
            val ORDER = listOf(
                R.string.stageRequestCreation,
                R.string.stageUploadDataGen,
                R.string.stageConnecting,
                R.string.stageUpload,
                R.string.stageDownload,
                R.string.stageDeserializing,
                R.string.stageSaving,
                R.string.stageFinished
            )

            val DESERIALIZING = Stage(R.string.stageDeserializing)
            val SAVING = Stage(R.string.stageSaving)
            val FINISHED = Stage(R.string.stageFinished)
        }
    }


    data class Params(val hash: String = Preferences.hash, val reason: SyncReason, val orig: User = User.getSavedOrig())

    enum class SyncReason(
        /**
         * Marker for server why a sync was triggered
         */
        val reason: String) {
        PAUSE("App ging in Hintergrund"),
        CONTRACTS("Auftragliste eingesehen"),
        CONTRACT("Auftrag eingesehen"),
        LOGIN("Login"),
        BUTTON("Manuell aktiviert"); }
}
