/*
 * Persistent app settings stored in the SharedPreferences file "VIENNA" through splitties property
 * delegates. Typed wrappers map stored primitives to domain objects. The last contract is kept as
 * its id and looked up in the current user's contracts. Pending image uploads are kept as a set of
 * file names. Per-executor timestamps use keys built from the executor's name.
 */
package de.landenia.vienna

import de.landenia.vienna.storage.Contract
import de.landenia.vienna.storage.User
import de.landenia.vienna.util.io.ImageFile
import de.landenia.vienna.util.standard.SingleExecutor

import splitties.preferences.BoolPref
import splitties.preferences.IntPref
import splitties.preferences.StringOrNullPref
import splitties.preferences.StringSetPref

object Preferences : splitties.preferences.Preferences("VIENNA") {
    var isWorking by BoolPref(this, "isWorking", false)

    var hashNullable by StringOrNullPref(this, "hash", null)
    val hash: String
        get() = hashNullable.orEmpty()

    /**
     * Holds only the contract id, with -1 meaning none has been chosen.
     */
    private var lastContract0 by IntPref(this, "lastContract", -1)
    var lastContract: Contract?
        get() = User.currentUser.contracts[lastContract0]
        set(value) {
            // Setting null stores -1.
            lastContract0 = value?.id ?: -1
        }

    private var pendingImages0 by StringSetPref(this, "imageUploads", emptySet())
    /**
     * Each stored name is wrapped in a new ImageFile on every read, and null entries are dropped.
     */
    var pendingImages: Set<ImageFile>
        get() = pendingImages0.map { if (it != null) ImageFile(it) else null }.filterNotNull().toSet()
        set(value) {
            // Only each file's name is persisted.
            pendingImages0 = value.map { it.name }.toSet()
        }

    /**
     * Read-modify-write: reads the whole set, copies it, adds the file and stores the full set
     * again.
     */
    fun addPendingImage(imgFile: ImageFile) {
        val images = pendingImages.toMutableSet()
        images.add(imgFile)
        pendingImages = images
    }
    fun removePendingImage(imgFile: ImageFile) {
        val images = pendingImages.toMutableSet()
        images.remove(imgFile)
        pendingImages = images
    }

    /**
     * The key is "lastSuccessTime/" plus the executor's name. It returns 0 if nothing was ever
     * stored.
     */
    fun lastSuccessTime(executor: SingleExecutor<*,*,*>) = prefs.getLong("lastSuccessTime/${executor.name}", 0)
    /**
     * apply() writes asynchronously and returns without a result.
     */
    fun setLastSuccessTime(executor: SingleExecutor<*,*,*>, value: Long) = prefs.edit().putLong("lastSuccessTime/${executor.name}", value).apply()

    fun lastStartTime(executor: SingleExecutor<*,*,*>) = prefs.getLong("lastStartTime/${executor.name}", 0)
    fun setLastStartTime(executor: SingleExecutor<*,*,*>, value: Long) = prefs.edit().putLong("lastStartTime/${executor.name}", value).apply()

    /**
     * Removes every key in this preferences file. commit() writes synchronously and returns
     * whether the write succeeded.
     */
    fun clear() = prefs.edit().clear().commit()
}
