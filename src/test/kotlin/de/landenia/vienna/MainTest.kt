/*
 * Tests the Main screen after a login through AppTest. The main helper logs in, runs an optional
 * step and then starts Main, and tapSync presses the sync button and returns the datenstring JSON
 * that the app uploaded. The tests cover drawer navigation and sign-out, uploading a local change,
 * the work-time lamp and an NFC tag, the theme switch, the online lamp after a failed sync, and
 * rebuilding a page by pull-to-refresh. The after-method resets the default night mode, which is
 * static and would otherwise carry over into later tests.
 */
package de.landenia.vienna

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import de.landenia.vienna.ext.NfcReceivingActivity
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.activities.Login
import de.landenia.vienna.ui.activities.Main
import de.landenia.vienna.ui.activities.Newsbox
import de.landenia.vienna.ui.activities.Tools
import de.landenia.vienna.ui.activities.WorkTime
import de.landenia.vienna.ui.fragments.contract.ContractView
import de.landenia.vienna.ui.fragments.menu.ContractList
import de.landenia.vienna.ui.fragments.menu.Phones
import de.landenia.vienna.util.Sys
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast
import splitties.init.appCtx
import splitties.resources.styledColor
import splitties.systemservices.locationManager

class MainTest : AppTest() {
    @After
    fun dayMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * beforeStart runs after the login sync but before Main is created, so its changes are in
     * place when Main starts.
     */
    private fun main(beforeStart: () -> Unit = {}): Main {
        loggedIn()
        beforeStart()
        return start(Main::class.java).also { awaitSyncs() }
    }

    /**
     * Turns each time entry's reason array into a list of strings, for example [["sync_button"]]
     * for a single entry.
     */
    private fun JSONArray.reasons() = (0 until length()).map { i ->
        getJSONObject(i).getJSONArray("reason").let { r -> (0 until r.length()).map(r::getString) }
    }

    private fun tapSync(main: Main): JSONObject {
        // Counts the uploads before the tap, so the request at that index is the one this tap
        // triggered.
        val before = uploads().size
        main.findViewById<View>(R.id.btnSyncNow).performClick()
        waitFor("sync upload") { uploads().size > before }
        awaitSyncs()
        // datenstring is the multipart field that holds the uploaded JSON.
        return JSONObject(uploads()[before].field("datenstring"))
    }

    /** Job 1: drawer items show their pages (title, checked item), back leads to ContractList, sign-out goes to Login. */
    @Test
    fun drawerPagesBackAndSignOut() {
        val main = main()
        val nav = main.findViewById<NavigationView>(R.id.navView)
        val title = main.findViewById<TextView>(R.id.toolbarTitle)
        fun page() = main.supportFragmentManager.findFragmentById(R.id.content)!!
        fun assertPage(id: Int, cls: Class<*>) {
            assertEquals(cls, page().javaClass)
            assertEquals(nav.menu.findItem(id).title, title.text)
            assertEquals(id, nav.checkedItem!!.itemId)
        }
        // ContractList is the page shown on start, with its drawer item checked.
        assertPage(R.id.btnContracts, ContractList::class.java)
        for ((id, cls) in listOf(R.id.btnNewsbox to Newsbox::class.java, R.id.btnPhones to Phones::class.java,
                R.id.btnTools to Tools::class.java, R.id.btnWorkTime to WorkTime::class.java)) {
            nav.menu.performIdentifierAction(id, 0)
            assertPage(id, cls)
            // Back from each drawer page returns to ContractList.
            main.onBackPressed()
            assertPage(R.id.btnContracts, ContractList::class.java)
        }
        // Choosing Contracts while another page is shown also returns to ContractList.
        nav.menu.performIdentifierAction(R.id.btnPhones, 0)
        nav.menu.performIdentifierAction(R.id.btnContracts, 0)
        assertPage(R.id.btnContracts, ContractList::class.java)

        // Sets a last contract that the sign-out must clear.
        Preferences.lastContract = User.currentUser.contracts[101]
        nav.menu.performIdentifierAction(R.id.btnSignout, 0)
        assertNull(Preferences.lastContract)
        assertTrue(main.isFinishing)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Login::class.java.name, started.component!!.className)
        // The Login is only built, not started, so that its autoLogin value can be read from the
        // intent Main sent.
        assertFalse(Robolectric.buildActivity(Login::class.java, started).get().autoLogin)
    }

    /** Job 2: the sidebar sync sends just the local change plus a sync_button time entry, and saves and shows the answer. */
    @Test
    fun syncButtonUploadsChangeAndShowsNewData() {
        // The last success time starts at 0, so after the sync it must be positive.
        val main = main { Preferences.setLastSuccessTime(DataSyncer, 0) }
        // Only the street of manhole 5001 changes, so the upload must hold that one manhole with
        // just id, auftrag_id and strasse.
        User.currentUser.contracts[101]!!.manholes[5001L]!!.street = "Favoritenstraße 114"
        // The server's answer renames contract 102, and the new title must reach memory,
        // modified.json and the list.
        answers["/api4sql"] = USER_JSON.replace("Deckel Mödling", "Deckel Mödling Nord")

        val sent = tapSync(main)
        val manhole = sent.getJSONArray("schaechte").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals(mapOf("id" to 5001, "auftrag_id" to 101, "strasse" to "Favoritenstraße 114"),
            manhole.keys().asSequence().associateWith { manhole.get(it) })
        assertFalse(sent.has("auftraege") || sent.has("login_user"))
        assertEquals(listOf(listOf("sync_button")), sent.getJSONArray("zeiterfassung").reasons())
        assertEquals("Manuell aktiviert", sent.getString("grund"))

        assertEquals("Deckel Mödling Nord", User.currentUser.contracts[102]!!.title)
        assertTrue(File(appCtx.filesDir, "modified.json").readText().contains("Deckel Mödling Nord"))
        val list = (main.supportFragmentManager.findFragmentById(R.id.content) as ContractList).binding.list
        // The RecyclerView is measured and laid out at 1080x1920 by hand so that its view holders
        // exist. Position 1 is checked for contract 102's title.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals("Deckel Mödling Nord", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.title).text.toString())

        val lastSuccess = Preferences.lastSuccessTime(DataSyncer)
        assertTrue(lastSuccess > 0)
        assertEquals(main.getString(R.string.lastSyncText, SimpleDateFormat.getDateTimeInstance().format(Date(lastSuccess))),
            main.findViewById<TextView>(R.id.lastSync).text.toString())
        assertTrue(main.findViewById<View>(R.id.btnSyncNow).isEnabled)
    }

    /** Job 3: the toolbar lamp and an NFC tag switch the work time; their time entries go out with the next sync. */
    @Test
    fun workTimeLampAndNfcTagSwitchWorkTime() {
        // NFC hardware and the NFC feature are switched on before Main starts.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(appCtx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = main()
        // GPS is enabled after Main starts, and the location simulated after the tap gives the
        // first entry its latitude of 48.18.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val lamp = main.findViewById<View>(R.id.workTimeLamp)
        lamp.performClick()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.18; longitude = 16.37 })
        waitFor("lamp entry") { User.currentUser.timeEntries.size == 1 }
        assertTrue(Preferences.isWorking)
        assertEquals(main.getString(R.string.timeEntrySwitchOn), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, lamp.visibility)

        // The tag's id bytes 0x0A, 0xFF appear in the reason as 0AFF, and the URI host halle3
        // appears next to it.
        val nfc = start(NfcReceivingActivity::class.java, Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("vienna://halle3"))
            .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x0a, -1)))
        assertTrue(nfc.isFinishing)
        // Idles so that the switch-off posted by the NFC activity reaches Main.
        idle()
        assertFalse(Preferences.isWorking)
        assertEquals(main.getString(R.string.timeEntrySwitchOff), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, lamp.visibility)

        val entries = tapSync(main).getJSONArray("zeiterfassung")
        assertEquals(48.18, entries.getJSONObject(0).getDouble("latitude"), 0.0)
        // The reasons come in order: lamp switched on, NFC switched off with tag id and host, then
        // the sync button.
        assertEquals(listOf(listOf("worktime_lamp", "true"), listOf("NFC", "0AFF", "halle3", "false"), listOf("sync_button")),
            entries.reasons())
    }

    /** Job 4: the sidebar theme switch flips night mode. */
    @Test
    fun themeSwitchFlipsNightMode() {
        val switch = main().findViewById<View>(R.id.themeSwitch)
        switch.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(Sys.nightMode)
        // A second tap switches back to day mode.
        switch.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    /** A sync ending in an error turns the sidebar's online lamp to the offline colour; a retry reuses the connection. */
    @Test
    fun failedSyncTurnsOnlineLampOff() {
        val main = main()
        val lamp = main.findViewById<ImageView>(R.id.onlineLamp)
        // PorterDuffColorFilter compares by colour and mode, so a newly built filter can equal the
        // lamp's filter.
        fun colour(attr: Int) = PorterDuffColorFilter(main.styledColor(attr), PorterDuff.Mode.SRC_IN)
        assertEquals(colour(R.attr.cLampOnline), lamp.colorFilter)
        requests.clear()
        // From here on every request gets a 503 and is recorded the same way the default
        // dispatcher records it.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503).setBody("Wartung").also { requests += request }
        }
        main.findViewById<View>(R.id.btnSyncNow).performClick()
        waitFor("offline lamp") { lamp.colorFilter == colour(R.attr.cLampOffline) }
        // After the failure the sync button is enabled again.
        assertTrue(main.findViewById<View>(R.id.btnSyncNow).isEnabled)
        // the failed answer was closed, so the retry goes over the same connection
        main.findViewById<View>(R.id.btnSyncNow).performClick()
        waitFor("retry") { requests.size == 2 }
        // sequenceNumber is the request's index on its connection, so a value above 0 means the
        // retry used a connection that had already carried a request.
        assertTrue(requests[1].sequenceNumber > 0)
    }

    /** Pull-to-refresh builds the current page anew from its arguments, also after Main is recreated (rotation); back still works. */
    @Test
    fun pullToRefreshRebuildsPage() {
        // Shows the ContractView for 102, then recreate rebuilds Main the way a rotation would.
        main().setPage(ContractView(User.currentUser.contracts[102]!!))
        val main = controllers.last().recreate().get() as Main
        idle()
        val before = main.supportFragmentManager.findFragmentById(R.id.content)
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val after = main.supportFragmentManager.findFragmentById(R.id.content)
        assertTrue(after is ContractView && after !== before)
        // The title is rebuilt from the contract's kunde value, Mödling.
        assertEquals(main.getString(R.string.contractViewTitle, "Mödling"), main.findViewById<TextView>(R.id.toolbarTitle).text)
        assertFalse(swipe.isRefreshing)
        main.onBackPressed()
        // Back after the refresh still returns to ContractList.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.content) is ContractList)
    }
}
