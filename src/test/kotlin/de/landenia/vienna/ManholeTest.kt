/*
 * Drives the manhole screens of Main under Robolectric and checks that what is shown and edited
 * ends up in User.currentUser's manholes, in Preferences.pendingImages and in the bodies the
 * syncers upload. Each test logs in, opens a page with setPage, works the views by clicks and
 * spinner choices, and then reads the model back. The camera helper acts in place of the capture
 * app. It reads the output uri from the intent the app started, writes a small JPEG there and
 * delivers the result. A test must therefore trigger the capture intent before calling it.
 * Location comes from the shadowed LocationManager through placeDevice.
 */
package de.landenia.vienna

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.network.ImageSyncer
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.activities.Main
import de.landenia.vienna.ui.fragments.contract.ContractView
import de.landenia.vienna.ui.fragments.contract.NewManhole
import de.landenia.vienna.ui.fragments.contract.manhole.ManholeView
import de.landenia.vienna.util.io.ImageFile
import de.landenia.vienna.util.standard.Syncer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import splitties.init.appCtx

/** Real bitmap decoding: legacy graphics would decode the server's HTML 404 page as a photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManholeTest : AppTest() {
    /**
     * Starts Main, shows the ManholeView of the manhole with this id, and returns the activity
     * with the root view of the fragment in R.id.content. The !! fails the test at once if the
     * logged-in user has no such manhole.
     */
    private fun openManhole(id: Long): Pair<Main, View> {
        val main = start(Main::class.java)
        main.setPage(ManholeView(User.currentUser.manholes()[id]!!))
        // Runs the queued main-looper work from the page change before the fragment is looked up.
        idle()
        return main to main.supportFragmentManager.findFragmentById(R.id.content)!!.requireView()
    }

    private fun Spinner.choose(text: String) {
        // Picks the first position whose item text equals text. first throws
        // NoSuchElementException if no entry matches, so a renamed selector value fails here
        // rather than in a later assertion.
        setSelection((0 until count).first { getItemAtPosition(it)?.toString() == text })
        // Spinner selection listeners are delivered through the looper, so idle lets the model
        // update before the next assertion.
        idle()
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun placeDevice(lat: Double, lng: Double) {
        // Enables GPS on the shadowed LocationManager and feeds it one fix, stamped with the
        // current wall-clock and elapsed-realtime times so that it reads as fresh.
        val locations = shadowOf(appCtx.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Plays the camera app: writes a 40x30 JPEG to the requested uri and returns [result]. */
    private fun camera(main: Main, result: Int = Activity.RESULT_OK): ImageFile {
        // The next activity started for result; the assertion fails if the preceding click did not
        // start an image capture.
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The ImageFile takes the uri's last path segment without its extension, e.g. a segment
        // abc.jpg gives ImageFile("abc").
        val file = ImageFile(uri.lastPathSegment!!.substringBeforeLast('.'))
        // The picture is written before the result is delivered, so the file already exists when
        // RESULT_OK reaches the activity.
        file.write { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result has null data, as from a camera app that wrote to EXTRA_OUTPUT.
        shadowOf(main).receiveResult(capture.intent, result, null)
        idle()
        return file
    }

    /** Job 1: the data sheet shows the manhole's values, edits reach the user's manhole and the next sync's diff. */
    @Test
    fun dataSheetShowsAndEditsManhole() {
        // The login answer loses this completion date and gains a second job and a comment, so the
        // sheet starts with those values and with done unticked.
        answers["/api4sql"] = USER_JSON.replace("\"schacht_erledigt_datum\":1715003600000",
            "\"einbauteil2\":\"Straßenablauf 50x50\",\"bemerkungen\":\"Ring fehlt\"")
        loggedIn()
        val (_, page) = openManhole(5003)
        assertTrue(page.findViewById<TextView>(R.id.street).text.contains("Simmeringer Hauptstraße 96"))
        assertEquals("Bezirk: Simmering", page.findViewById<TextView>(R.id.district).text.toString())
        val sheet = page.findViewById<View>(R.id.schacht_info_daten)
        val method = sheet.findViewById<Spinner>(R.id.method)
        assertEquals("Heißasphalt", method.selectedItem.toString())
        assertTrue(sheet.findViewById<MaterialButton>(R.id.measureRect).isChecked)
        assertEquals("100", sheet.findViewById<EditText>(R.id.measureX).text.toString())
        assertEquals("140", sheet.findViewById<EditText>(R.id.measureY).text.toString())
        // The rectangular cut is selected, so only X and Y are visible and the diameter field is
        // hidden.
        assertFalse(sheet.shown(R.id.measureD))
        assertEquals("Straßenablauf 50x50", sheet.findViewById<Spinner>(R.id.job).selectedItem)
        assertEquals("Ring fehlt", sheet.findViewById<TextView>(R.id.comment).text.toString())
        assertFalse(sheet.findViewById<CheckBox>(R.id.manholeDone).isChecked)

        // Changing method and cut shape swaps the visible measure inputs from X/Y to the diameter.
        method.choose("Rundschnitt")
        sheet.findViewById<View>(R.id.measureRound).performClick()
        assertTrue(sheet.shown(R.id.measureD) && !sheet.shown(R.id.measureX))
        sheet.findViewById<EditText>(R.id.measureD).setText("85")
        sheet.findViewById<Spinner>(R.id.ring1).choose("Ausgleichsring 4 cm")
        // Ticking done sets completionDate on the model right away, before any sync runs.
        sheet.findViewById<View>(R.id.manholeDone).performClick()
        with(User.currentUser.manholes()[5003]!!) {
            assertEquals("Rundschnitt", this.method.toString())
            assertEquals(Selectors.Measure.ROUND, measure)
            assertEquals(85, measureD)
            assertEquals("Ausgleichsring 4 cm", ring1)
            assertTrue(completionDate > 0)
        }

        // The button-reason sync must end in DEFAULT. Its upload carries the JSON in the
        // datenstring field, with model names mapped to API keys: method to sanierungsmethode2,
        // ROUND to "Rund", measureD to rundschnitt_cm, ring1 to einbauring.
        assertSame(Syncer.State.DEFAULT, sync(DataSyncer, DataSyncer.Params(reason = DataSyncer.SyncReason.BUTTON)))
        val sent = JSONObject(uploads().last().field("datenstring"))
        assertEquals("Manuell aktiviert", sent.getString("grund"))
        val schaechte = sent.getJSONArray("schaechte")
        // Only 5003 was edited, so the diff holds exactly one manhole.
        assertEquals(1, schaechte.length())
        with(schaechte.getJSONObject(0)) {
            assertEquals(5003L, getLong("id"))
            assertEquals("Rundschnitt", getString("sanierungsmethode2"))
            assertEquals("Rund", getString("schnittform"))
            assertEquals(85, getInt("rundschnitt_cm"))
            assertEquals("Ausgleichsring 4 cm", getString("einbauring"))
            assertTrue(getLong("schacht_erledigt_datum") > 0)
        }
        // Lets the sync work settle before the sheet is used again.
        awaitSyncs()

        method.choose("VIENNAbit")
        // A VIENNAbit method hides the cut-shape buttons and both measure inputs, and shows only
        // its own cm field.
        assertFalse(sheet.shown(R.id.methodMeasure) || sheet.shown(R.id.measureD) || sheet.shown(R.id.measureX))
        assertTrue(sheet.shown(R.id.viennabitCm))
    }

    /** Job 2: a photo slot asks for the camera, stores the picture with date and place, and the image sync uploads it; a cancelled capture changes nothing. */
    @Test
    fun photoSlotTakesAndUploadsPicture() {
        loggedIn()
        placeDevice(48.19, 16.38)
        // CAMERA is denied at first, so the click has to go through a permission request before
        // the capture starts.
        shadowOf(appCtx as android.app.Application).denyPermissions(Manifest.permission.CAMERA)
        val (main, page) = openManhole(5002)
        val slot = page.findViewById<TextView>(R.id.img2)
        // compoundDrawables[1] is the top drawable. The placeholder object is kept so it can be
        // compared by identity later.
        val placeholder = slot.compoundDrawables[1]
        // Lower bound for img2Date.
        val before = System.currentTimeMillis()
        slot.performClick()
        // The request must name CAMERA alone; once it is answered, the capture intent follows.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), answerPermissions(main))
        val file = camera(main)

        val photo = slot.compoundDrawables[1]
        assertNotSame(placeholder, photo)
        // 40 is the width that camera writes, so the slot shows the captured file and not some
        // other image.
        assertEquals(40, (photo as BitmapDrawable).bitmap.width)
        with(User.currentUser.manholes()[5002]!!) {
            assertEquals(file, img2)
            assertTrue(img2Date >= before)
            // The photo's place is the simulated fix.
            assertEquals(48.19, imgLat, 1e-9)
            assertEquals(16.38, imgLng, 1e-9)
        }
        // The new file is queued for the image sync.
        assertEquals(setOf(file), Preferences.pendingImages)

        val third = page.findViewById<TextView>(R.id.img3)
        val empty = third.compoundDrawables[1]
        third.performClick()
        idle()
        // The helper still writes a file to the uri, but a cancelled capture must leave the same
        // drawable object, a null img3 and the pending set unchanged.
        camera(main, Activity.RESULT_CANCELED)
        assertSame(empty, third.compoundDrawables[1])
        assertNull(User.currentUser.manholes()[5002]!!.img3)
        assertEquals(setOf(file), Preferences.pendingImages)

        // Canned answer for the upload endpoint; with it the image sync ends in DEFAULT.
        answers["/api4bildupload"] = """{"fehlerspeicher":["true"]}"""
        assertSame(Syncer.State.DEFAULT, sync(ImageSyncer, Unit))
        val upload = uploads("/api4bildupload").single().body.readUtf8()
        // The multipart body names the file with its extension, and a successful upload empties
        // the pending set.
        assertTrue(upload.contains("filename=\"${file.nameWithExtension}\""))
        assertEquals(emptySet<ImageFile>(), Preferences.pendingImages)
    }

    /** Job 3: a photo taken in NewManhole is attached, with its place, to the manhole committed there. */
    @Test
    fun newManholeKeepsItsPhoto() {
        loggedIn()
        placeDevice(48.17, 16.41)
        val main = start(Main::class.java)
        // Opens contract 101.
        main.setPage(ContractView(User.currentUser.contracts[101]!!))
        awaitSyncs()
        val contractPage = main.supportFragmentManager.findFragmentById(R.id.content)!!.requireView()
        // The NewManhole form lives on pager item 0. Moving there before idle makes the pager
        // create it, which the single() below needs.
        contractPage.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        idle()
        val form = (main.supportFragmentManager.findFragmentById(R.id.content) as ContractView)
            .childFragmentManager.fragments.filterIsInstance<NewManhole>().single().requireView()
        form.findViewById<TextInputLayout>(R.id.street).editText!!.setText("Geiselbergstraße 3")
        form.findViewById<View>(R.id.image).performClick()
        idle()
        val file = camera(main)
        assertEquals(40, (form.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap.width)
        form.findViewById<View>(R.id.btncommit).performClick()

        // Local manholes get negative ids; single fails if the commit added none or more than one.
        val added = User.currentUser.contracts[101]!!.manholes.values.single { it.id < 0 }
        assertEquals("Geiselbergstraße 3", added.street)
        assertEquals(file, added.img1)
        assertTrue(added.img1Date > 0)
        // The new manhole's position is taken from the simulated fix.
        assertEquals(48.17, added.lat, 1e-9)
        assertEquals(16.41, added.lng, 1e-9)
        assertEquals(setOf(file), Preferences.pendingImages)

        // the next manhole, committed without a new picture, gets no photo
        form.findViewById<TextInputLayout>(R.id.street).editText!!.setText("Geiselbergstraße 5")
        // A second commit made without taking a picture.
        form.findViewById<View>(R.id.btncommit).performClick()
        val next = User.currentUser.contracts[101]!!.manholes.values.single { it.street == "Geiselbergstraße 5" }
        // Comparing as a pair reports both fields in one failure message.
        assertEquals(null to 0L, next.img1 to next.img1Date)
    }
}
