package de.landenia.vienna.util.io

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import splitties.init.appCtx

/**
 * One stored JPEG, named without its extension. The files lie in the app's external pictures
 * folder, which GalleryOpenFileProvider shares with other apps.
 */
class ImageFile(val name: String) {
    /**
     * Each name is resolved through the mapper's cache, so one name always gives the same File
     * until clear().
     */
    private val file: File get() = ImageFileMapper.file(name)

    val nameWithExtension: String get() = "$name.$EXTENSION"
    val exists: Boolean get() = file.exists()
    val length: Long get() = file.length()
    val lastModified: Long get() = file.lastModified()
    /**
     * Throws IllegalArgumentException when the file lies outside the paths the FileProvider with
     * this authority is configured for.
     */
    val uri: Uri get() = FileProvider.getUriForFile(appCtx, "${appCtx.packageName}.fileprovider", file)

    fun write(writer: (OutputStream) -> Unit) = file.outputStream().use(writer)
    fun inputStream(): InputStream = file.inputStream()
    fun delete() = file.delete()
    /**
     * createFromPath gives null when the file is missing or can't be decoded.
     */
    fun drawable(): Drawable = Drawable.createFromPath(file.path) ?: throw IllegalStateException("No image in $file")

    /**
     * Equality goes by name only, so two instances for the same image match in sets and lists.
     */
    override fun equals(other: Any?) = other is ImageFile && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = nameWithExtension

    /** Maps image names to their files. */
    companion object ImageFileMapper {
        private const val EXTENSION = "jpg"
        private val files = ConcurrentHashMap<String, File>()

        /**
         * Falls back to internal storage when there is no external storage; mkdirs runs on every
         * access, so a deleted folder is made again.
         */
        private val dir: File
            get() = (appCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(appCtx.filesDir, "images"))
                .also { it.mkdirs() }

        /**
         * Cached per name until clear(), so a later change of dir isn't seen by names already
         * mapped.
         */
        internal fun file(name: String): File = files.getOrPut(name) { File(dir, "$name.$EXTENSION") }

        /** All stored images, or null when the folder can't be read. */
        fun list(): List<ImageFile>? =
            dir.listFiles()?.filter { it.extension == EXTENSION }?.map { ImageFile(it.nameWithoutExtension) }

        /** Forgets the mapped files, so the folder is looked up anew. */
        fun clear() = files.clear()
    }
}
