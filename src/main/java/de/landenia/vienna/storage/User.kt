package de.landenia.vienna.storage

import android.app.Activity
import android.location.Location
import android.widget.Toast
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import de.landenia.vienna.Log
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.TimeentryEvent
import de.landenia.vienna.UserUpdatedEvent
import de.landenia.vienna.ext.ViennaLocation
import de.landenia.vienna.network.ImageSyncer
import de.landenia.vienna.util.Permissions
import de.landenia.vienna.util.Sys
import de.landenia.vienna.util.Utils
import io.sentry.Sentry
import io.sentry.protocol.User as SentryUser
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okio.buffer
import okio.sink
import okio.source
import splitties.init.appCtx
import splitties.toast.createToast

/**
 * User-data. This class is also used to
 * parse the static user-json data.
 *
 * @property contracts The contracts of this user, mapped by their id, each holding its [Manhole]s
 * @property timeEntries A list of entries reflecting the work-time of this user
 * @property id The id of the user
 * @property name The username
 */
@JsonClass(generateAdapter = true)
data class User(
    val contracts: MutableMap<Int, Contract> = ConcurrentHashMap(),
    val timeEntries: MutableList<TimeEntry> = CopyOnWriteArrayList(),
    @Json(name = "id")
    var id: Int = -1,
    @Json(name = "name")
    var name: String = "Anonymous") {

    /** The timestamp of the lastly created [TimeEntry] in [timeEntries]. */
    @Transient
    private var lastCreation = 0L

    companion object {
        /** JsonAdapter. Simply call [fromJson] or [toJson], or use [fromJsonValue] or [toJsonValue]. */
        val parser: JsonAdapter<User> by lazy {
            // serializeNulls keeps null fields in the written JSON instead of dropping them.
            ApiMapper.moshi.adapter(User::class.java).serializeNulls()
        }

        /**
         * A null-object representing a logged-out user. Returned when [User.Companion.currentUser] would otherwise be null.
         */
        val ANONYMOUS = User()
        /**
         * Not volatile or synchronized. Reads and writes from different threads are not
         * coordinated.
         */
        private var current = ANONYMOUS

        /**
         * The currently logged in user. When none is found, a [ANONYMOUS] is returned.
         */
        val currentUser: User
            get() {
                // While no user is set, every read retries loading modified.json. Once a set user
                // is cached, it stays until setCurrentUser replaces it.
                if (!User.current.isSet())
                    User.current = User.getModified()
                return User.current
            }

        private fun setCurrentUser(user: User) {
            current = user

            val sUser = SentryUser()
            sUser.username = user.name
            Sentry.setUser(sUser)

            UserUpdatedEvent().post()
            WebDataPreloader.preload(user)
        }

        /**
         * Updates the logged-in-user state with whatever got last fetched or saved as modified.
         * This should get called to update User.current.
         *
         * Upon calling [User.Companion.setCurrentUser], this also syncs all images for the [User].
         *
         * @see getSavedOrig
         * @see setCurrentUser
         * @see getModified
         * @see saveAsModified
         */
        fun reloadCurrentUser() {
            // Reloads only from modified.json; original.json is never used here.
            setCurrentUser(getModified())
            // Image syncing is started after the listeners were notified, and is forced.
            ImageSyncer.runAsync(Unit, force = true)
        }

        fun getSavedOrig(): User {
            return getSaved("original.json")
        }

        /**
         * @see reloadCurrentUser
         */
        private fun getModified(): User {
            return getSaved("modified.json")
        }

        /**
         * Checks if a file is at all available and returns either the file-contents
         * or User.ANONYMOUS, if no file is available or it can't be read.
         */
        private fun getSaved(fName: String): User {
            val f = File(appCtx.filesDir, fName)
            try {
                if (!f.exists()) throw FileNotFoundException()
                f.source().buffer().use { source ->
                    val user = parser.fromJson(source) ?: throw JsonDataException()
                    // The back-references are not part of the JSON, so set them manually
                    user.contracts.forEach { con ->
                        con.value.user = user
                        // Back-references are set only in getSaved. Users made by deepCopy have
                        // contracts and manholes without them.
                        con.value.manholes.forEach { man ->
                            man.value.contract = con.value
                        }
                    }
                    return user
                }
            } catch (e: FileNotFoundException) {
                return User.ANONYMOUS  // an exception only related to files is ignored, returning ANONYMOUS without notice
            } catch (e: IOException) {
                // The raw file text is attached to the log. If reading it fails too, the error
                // message is logged in its place.
                val json = runCatching { f.readText() }.getOrElse { it.message ?: it.toString() }
                // unexpected
                Log.e("Could not reload userdata from $f", e, mapOf("json" to json))
            } catch (e: JsonDataException) {
                val json = runCatching { f.readText() }.getOrElse { it.message ?: it.toString() }
                // unexpected
                Log.e("Could not reload userdata from $f", e, mapOf("json" to json))
            }

            // Read and parse failures both end here, after logging, so callers only ever see
            // ANONYMOUS and never an exception.
            return User.ANONYMOUS
        }
    }

    /**
     * Serializes a [User] to JSON and writes that result to `original.json`.
     *
     * @see save
     * @see getSavedOrig
     */
    fun saveAsOrig() {
        save("original.json")
    }

    /**
     * Serializes a user to JSON and writes that result to `modified.json`.
     *
     * @see save
     */
    fun saveAsModified() {
        save("modified.json")
    }

    /**
     * Saves the users state in the background.
     * @return The [Utils.AsyncRunner] doing the saving
     *
     * @see saveAsModified
     */
    fun saveInBackground(): Utils.AsyncRunner<Unit, Unit> {
        return Utils.runLater("UserSave") {
            saveAsModified()
        }
    }

    /**
     * Persists this [User] to a file.
     * @param [fName] The name of the file to write the JSON-string representation from [parser] to
     */
    private fun save(fName: String) {
        val f = File(appCtx.filesDir, fName)
        // The sink truncates the file before writing, so a failure during serialization can leave
        // a partial file that getSaved later reports as a JsonDataException.
        f.sink().buffer().use { fileWriter ->
            parser.toJson(fileWriter, this)
        }
    }

    /**
     * Provides convenient access to all Manholes this user has.
     * @return A [MutableMap] mapping the ID to the [Manhole]
     */
    fun manholes(): Map<Long, Manhole> {
        // Later contracts overwrite earlier ones when two contracts share a manhole id.
        return contracts.values.map { it.distinctManholes() }.fold(mutableMapOf<Long, Manhole>()) { a, b -> a.putAll(b); a }
    }

    override fun toString(): String {
        return "$id ($name)"
    }

    /**
     * Simulates a null-object pattern.
     * @return Whether this User is non-null.
     */
    fun isSet(): Boolean {
        // Identity is checked first so the shared ANONYMOUS instance is never set; any other
        // instance still needs a non-negative id, so a parsed user keeping the default -1 counts
        // as unset.
        return this !== ANONYMOUS && id >= 0
    }

    override fun hashCode(): Int {
        return id
    }

    /**
     * Equality and hashCode use only the id, so two users with the same id but different contracts
     * or entries compare equal and collide in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        return other is User && other.id == id
    }

    /**
     * Toggles the WorkingState and creates a [TimeEntry] for the current user.
     * @param reasonParams Additional details of the reason; the new working state is appended
     */
    fun switchWorkTime(activity: Activity, reason: TimeEntry.Reason, vararg reasonParams: Any) {
        val working = !Preferences.isWorking
        Preferences.isWorking = working
        // The entry goes to currentUser, not to this instance, and the new working state is
        // appended as the last reason parameter.
        currentUser.createTimeEntry(activity, reason, *reasonParams, working)
        createToast(appCtx, if (working) R.string.timeEntrySwitchOn else R.string.timeEntrySwitchOff, Toast.LENGTH_LONG).show()
    }

    /**
     * Saves the creation-timestamp and adds a [TimeEntry] to [timeEntries]. While working,
     * the current location is stored with it.
     *
     * @param reason The reason for the TimeEntry
     * @param reasonParams Additional details of the reason
     */
    fun createTimeEntry(activity: Activity, reason: TimeEntry.Reason, vararg reasonParams: Any) {
        val tid = System.currentTimeMillis()
        lastCreation = tid

        // The message only reports the permission and setting state. It is "OK" even when no
        // location comes back.
        val msg = when {
            !Permissions.hasLocationPerm -> "No Permission"
            !Sys.locationEnabled -> "Location disabled"
            else -> "OK"
        }
        // The entry keeps the tid taken before the lookup, so with an asynchronous location it may
        // be added later than its timestamp suggests. The reason list is the reason followed by
        // its parameters, all as strings: e.g. reason R with params (5, true) gives [R, 5, true].
        val cb = { loc: Location? ->
            val lat = loc?.latitude ?: 0.0
            val lng = loc?.longitude ?: 0.0
            timeEntries.add(TimeEntry(tid, msg, lat, lng, (listOf(reason) + reasonParams).map { it.toString() }))

            TimeentryEvent().post()
        }

        // The location is only looked up while working. Otherwise the callback runs at once with
        // null, so the entry stores 0.0 for both latitude and longitude.
        if (Preferences.isWorking)
            ViennaLocation.getLocation(activity, cb)
        else
            cb(null)
    }

    /**
     * Make a deep-copy of this user via JsonAdapter-parsing
     */
    fun deepCopy(): User = parser.fromJsonValue(parser.toJsonValue(this))!!
}
