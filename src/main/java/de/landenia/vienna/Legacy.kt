package de.landenia.vienna

import de.landenia.vienna.util.io.ImageFile

import java.io.File
import java.io.FileInputStream

import splitties.init.appCtx

/**
 * Provides backward compatibility across app updates.
 */
object Legacy {

    /**
     * Each call re-runs every step; steps must be harmless when there is nothing left to migrate.
     */
    fun apply() {
        // Replacement for Imagehandling
        oldImageFolder()
    }


    // Images of the old version lie in ../filesDir/images; they are moved into ImageFile storage
    private fun oldImageFolder() {
        val oldImages = File(appCtx.filesDir, "images")
        if (oldImages.exists()) {
            // listFiles returns null on an I/O error or for a non-directory, and then nothing is
            // migrated.
            oldImages.listFiles()?.forEach { oldFile ->
                // Transform the old Filestream in a new Stream
                if (oldFile.extension.equals("jpg", true) || oldFile.extension.equals("jpeg", true)) {
                    // Only .jpg and .jpeg files (any case) are copied, but every entry is deleted
                    // afterwards, so other files are lost. A failed copy throws before the delete,
                    // and the remaining files and the folder stay.
                    FileInputStream(oldFile).use { fileStream ->
                        ImageFile(oldFile.nameWithoutExtension).write { imgStream -> fileStream.copyTo(imgStream) }
                    }
                }
                // Delete the old Image
                oldFile.delete()
            }
            // Delete the old Folder
            oldImages.delete()
        }
    }

}
