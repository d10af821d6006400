/*
 * Central place for server URLs, local file locations and timing limits. Every URL is built from
 * server, which reads the vienna.server system property on each access, so a changed property
 * takes effect on the next call. Every file lies in the app's internal files directory, resolved
 * through splitties' appCtx, which must already hold the application context.
 */
package de.landenia.vienna

import java.io.File

import splitties.init.appCtx

object Constants {
        /** The company's server; the system property vienna.server points the app at another one. */
        val server: String get() = System.getProperty("vienna.server") ?: "https://www.shaft-service.example"
        // Contract pages
        fun contractinfo(contract_id: Int) = "$server/baustellenblatt?auftrag_id=$contract_id"
        /**
         * The file name is appended to the image path as given.
         */
        fun images(filename: String) = "$server/schachtbilder/$filename"
        fun contractmap(contract_id: Int) = "$server/api4maps?auftrag_id=$contract_id";
        fun mixers(contract_id: Int) = "$server/api4mischwerke?auftrag_id=$contract_id"
        fun geo(lat: Double, lng: Double, street: String, district: String) = "geo:$lat,$lng?q=$street, $district"; // "geo:47.5,8.5?q=street, district" Geo location
        fun tel(number: String) = "tel:$number"
        // Files
        inline fun getFileModified() =  File(appCtx.filesDir, "modified.json");
        inline fun getFileOriginal() = File(appCtx.filesDir, "original.json");
        inline fun getFileSelectors() = File(appCtx.filesDir, "selectors.json")
        /**
         * mkdirs runs on every call so callers always get an existing directory; its result is
         * ignored, so an already present directory is not treated as an error.
         */
        inline fun getDirCache() = File(appCtx.filesDir, "cache").also { it.mkdirs() };
        // General urls
        inline fun userdata() =  "$server/api4sql"
        inline fun worktime() = "$server/api4zeiterfassung"
        inline fun newsbox() =  "$server/api4news"
        inline fun tools() =  "$server/api4werkzeuge"
        inline fun selectors() =  "$server/api4auswahlfelder"
        inline fun imageupload() =  "$server/api4bildupload"
        const val WEBVIEW_TIMEOUT = 6000L // Milliseconds
        const val API_TIMEOUT = 25000 // milliseconds - 25 seconds
        const val SYNC_COOLDOWN = 0L; // No cooldown
        /**
         * 18 * 60 * 60 * 1000 = 64,800,000 ms.
         */
        const val SELECTORS_SYNC_COOLDOWN = 18 * 60 * 60 * 1000L; // 18 hours
        const val FRAGMENT_SAVE_TIMEOUT = 16 * 60 * 60 * 1000L; // 16 hours
        /**
         * 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which is why the product is formed as a
         * Long.
         */
        const val IMAGE_CACHE_TIME = 30 * 24 * 60 * 60 * 1000L; // 30 Days Time
        const val NFC_COOLDOWN = 2000L; // 2 Sekunden
}
