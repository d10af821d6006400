/*
 * Moshi adapter that writes ImgStringToFile-qualified ImageFile fields as their file name with
 * extension, and reads them back.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import de.landenia.vienna.util.io.ImageFile

object StringToFileAdapter {

    @ToJson
    fun toJson(@ImgStringToFile f: ImageFile?): String {
        return f?.nameWithExtension ?: ""
    }

    @FromJson
    @ImgStringToFile
    fun fromJson(f: String?): ImageFile? {
        // Null or blank text yields null; otherwise the last dot and what follows are dropped, so
        // "a.jpg" becomes ImageFile("a").
        return if (f.isNullOrBlank()) null else ImageFile(f.substringBeforeLast('.'))
    }
}
