/*
 * Tests the sync of selector lists and images against a mock web server, and the move of old image
 * files when Login starts. Each test seeds server answers, through the answers map or its own
 * dispatcher, and runs a syncer through the inherited sync helper. It then checks files on disk,
 * Preferences, Selectors and the requests the server recorded.
 */
package de.landenia.vienna

import android.graphics.Color
import de.landenia.vienna.network.ImageSyncer
import de.landenia.vienna.network.SelectorsSyncer
import de.landenia.vienna.ui.activities.Login
import de.landenia.vienna.util.io.ImageFile
import de.landenia.vienna.util.standard.Syncer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBitmapFactory
import splitties.init.appCtx

class SyncTest : AppTest() {
    /** Selectors sync: the server's lists land in selectors.json and Selectors; the cooldown holds back a repeat. */
    @Test
    fun selectorsSync() {
        val json = """{"sanierungsmethoden":["Kaltasphalt"],"sanierungsmethoden_kurz":["KA"],"sanierungsmethoden_farbe":["#00FF00"],
            "deckel_gestellt_von":["Bauherr"],"deckel_gestellt_von_kurz":["BH"],"einbauringe":["Ring 6 cm"],"einbauringe_kurz":["R6"],
            "einbauteile":["Rost"],"telefon_name":["Polier"],"telefon_nummer":["+43 1 0200"],"verguss_kg_auswahl":[30],"gps_issue":"GPS an"}"""
        answers["/api4auswahlfelder"] = json
        assertEquals(Syncer.State.DEFAULT, sync(SelectorsSyncer, HASH))
        assertEquals(json, File(appCtx.filesDir, "selectors.json").readText())
        val method = Selectors.Method.from("Kaltasphalt")!!
        // "#00FF00" parses to opaque green, which equals Color.GREEN (0xFF00FF00).
        assertEquals("KA" to Color.GREEN, method.short to method.color)
        // These maps and lists start with an empty entry ahead of the server's values, and
        // groutKgs likewise starts with 0.
        assertEquals(mapOf("" to "", "Bauherr" to "BH"), Selectors.componentOrigins)
        assertEquals(mapOf("" to "", "Ring 6 cm" to "R6"), Selectors.rings)
        assertEquals(listOf("", "Rost"), Selectors.jobs)
        assertEquals(listOf("Polier" to "+43 1 0200"), Selectors.phones.map { it.name to it.nummer })
        assertEquals(listOf(0, 30), Selectors.groutKgs)
        assertEquals("GPS an", Selectors.gpsIssue)

        // This run follows the sync straight away, on another thread, and adds no request, so the
        // count stays 1. The sync helper below does add one, making 2.
        Thread { SelectorsSyncer.run(HASH) }.apply { start(); join() }
        assertEquals(1, uploads("/api4auswahlfelder").size)
        sync(SelectorsSyncer, HASH)
        assertEquals(2, uploads("/api4auswahlfelder").size)

        // cancel() after a finished run interrupts nothing, not the thread that ran it
        SelectorsSyncer.run(HASH, force = true)
        SelectorsSyncer.cancel()
        // Thread.interrupted also clears the flag, so an interrupt could not carry into later
        // tests on this thread.
        assertFalse(Thread.interrupted())
    }

    /** Image sync: downloads missing images, uploads unavailable and pending ones, drops old unused ones. */
    @Test
    fun imageSync() {
        // The shadow BitmapFactory now rejects bytes that are not a real image, so the files below
        // hold a JPEG encoded by ImageIO.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The user now names isdl, which the dispatcher serves, and isgone. The download of isgone
        // goes to the base dispatcher but leaves the file on disk, and isgone then shows up among
        // the uploads.
        answers["/api4sql"] = USER_JSON.replace("\"bild_v1\":\"m5001_1.jpg\"", "\"bild_v1\":\"isdl.jpg\",\"bild_v2\":\"isgone.jpg\"")
        loggedIn()
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        listOf("isnew", "isbad", "isold", "isrecent").forEach { picture(it).writeBytes(jpeg) }
        // At 31 days old, and neither pending nor named by the user, isold is deleted by the sync,
        // while isrecent, which is otherwise the same but new, stays.
        picture("isold").setLastModified(System.currentTimeMillis() - 31 * 24 * 3600_000L)
        Preferences.addPendingImage(ImageFile("isnew"))
        Preferences.addPendingImage(ImageFile("isbad"))
        val base = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            // clone() reads the body without draining it, so the upload check can read it again.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/schachtbilder/isdl.jpg" -> MockResponse().setBody(Buffer().write(jpeg)).also { requests += request }
                "/schachtbilder/isgone.jpg" -> base.dispatch(request).also { picture("isgone").writeBytes(jpeg) }
                "/api4bildupload" -> MockResponse().also { requests += request }.setBody(
                    if ("isbad.jpg" in request.body.clone().readUtf8()) """{"fehlerspeicher":["false: Speicher voll"]}"""
                    else """{"fehlerspeicher":["true"]}""")
                else -> base.dispatch(request)
            }
        }
        // Drops the requests made while logging in, so uploads() counts only those of the sync.
        requests.clear()

        assertEquals(Syncer.State.DEFAULT, sync(ImageSyncer, Unit))
        assertArrayEquals(jpeg, picture("isdl").readBytes())
        val sent = uploads("/api4bildupload").map { it.body.readUtf8() }
        assertEquals(setOf("isgone", "isnew", "isbad"), sent.map { Regex("name=\"api_bildupload\"; filename=\"(\\w+).jpg\"").find(it)!!.groupValues[1] }.toSet())
        // isbad got a "false" answer and stays pending, while isnew got "true" and is removed.
        assertEquals(setOf(ImageFile("isbad")), Preferences.pendingImages)
        assertFalse(picture("isold").exists())
        assertTrue(picture("isrecent").exists())
    }

    /** Legacy migration: Login moves old jpgs from filesDir/images into ImageFile storage and drops the folder. */
    @Test
    fun legacyImagesMigrate() {
        val old = File(appCtx.filesDir, "images").apply { mkdirs() }
        File(old, "lgone.jpg").writeText("eins")
        // Files ending in .jpg and .JPEG are both moved and the .txt file is not, yet the whole
        // folder is gone afterwards.
        File(old, "lgtwo.JPEG").writeText("zwei")
        File(old, "lgnotes.txt").writeText("drei")
        answerPermissions(start(Login::class.java))
        assertEquals("eins", picture("lgone").readText())
        assertEquals("zwei", picture("lgtwo").readText())
        assertFalse(picture("lgnotes").exists())
        assertFalse(old.exists())
    }
}
