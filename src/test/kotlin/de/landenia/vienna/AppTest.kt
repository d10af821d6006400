/*
 * Base class for the Robolectric tests. Before each test it starts a MockWebServer whose
 * dispatcher records every request and answers each path from answers, clears the cached image and
 * FileProvider locations, and points the app at the server through a system property. After each
 * test it waits for the sync threads, tears down the started activities and wipes the stored data.
 * Helpers start activities, run syncers, log in, drive the main looper and read multipart fields,
 * while answerPermissions plays the system permission dialog.
 */
package de.landenia.vienna

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.User
import de.landenia.vienna.util.io.ImageFile
import androidx.core.content.FileProvider
import de.landenia.vienna.util.standard.Syncer
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import splitties.init.appCtx

/**
 * Base of the tests: the app under Robolectric, its server answered by a MockWebServer on
 * 127.0.0.1 through the vienna.server setting. [answers] maps a path to the body it gets.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    /**
     * Tests replace a path's body before they trigger a sync, and a path missing here gets an HTML
     * error page.
     */
    val answers = mutableMapOf(
        "/api4sql" to USER_JSON,
        "/api4auswahlfelder" to SELECTORS_JSON,
    )
    /**
     * Thread-safe because the dispatcher adds requests from the server's threads while the tests
     * read them on the test thread.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Every activity started through start is kept here so that stopAll can tear it down.
     */
    val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The request is recorded before the lookup, so requests to unknown paths also
                // show up in requests.
                requests += request
                // The lookup uses the encoded path only, so a query such as pass=HASH does not
                // affect which body is served.
                val body = answers[request.requestUrl!!.encodedPath]
                    ?: return MockResponse().setBody("<html>Diese Seite existiert nicht</html>")
                return MockResponse().setBody(body)
            }
        }
        // Port 0 picks a free port, and the chosen port is read back for the server setting.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Each test has its own external files dir, but ImageFile and FileProvider keep the first one.
        ImageFile.ImageFileMapper.clear()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // This is set only after start, because the port is known only then.
        System.setProperty("vienna.server", "http://127.0.0.1:${server.port}")
    }

    @After
    fun stopAll() {
        // Syncs are awaited once before the activities are torn down and again afterwards, so the
        // teardown also covers sync threads that are still running.
        awaitSyncs()
        // Activities are torn down newest first, and runCatching keeps one failing teardown from
        // skipping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        awaitSyncs()
        // User keeps its current user in a static field: start each test from the files again.
        Preferences.clear()
        // Deletes the app's internal files so that reloadCurrentUser finds nothing stored.
        appCtx.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        User.reloadCurrentUser()
        awaitSyncs()
        server.shutdown()
        System.clearProperty("vienna.server")
    }

    /**
     * Runs every task that is queued on the paused main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds; background syncs post back through it. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The condition is checked before the deadline, so a condition that holds on the last pass
        // still passes. The 20 ms sleep gives the background threads time to post before the next
        // idle.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits for the sync threads (named after their syncer) to end, and delivers what they posted. */
    fun awaitSyncs() {
        // Only threads with exactly these names are joined, and a sync thread with any other name
        // is not awaited.
        val names = setOf("DataSyncer", "ImageSyncer", "SelectorsSyncer", "UserSave")
        // Each join waits at most 15 s, and a thread still alive after that is left running
        // without failing the test.
        Thread.getAllStackTraces().keys.filter { it.name in names }.forEach { it.join(15_000) }
        idle()
    }

    /**
     * setup runs the controller through create, start, resume and visible, so the returned
     * activity is already showing.
     */
    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).also { controllers += it }.setup().get()

    /**
     * Runs [syncer] forced on a thread of its own, as the app does: a syncer remembers the last
     * thread it ran on and interrupts it on its next forced run.
     */
    fun <P> sync(syncer: Syncer<P>, params: P): Syncer.State {
        var result: Syncer.State? = null
        // The thread is named after the syncer so that awaitSyncs finds it, and join makes sure
        // result is written before it is read.
        Thread({ result = syncer.run(params, force = true) }, syncer.name).apply { start(); join() }
        idle()
        // If run threw on the thread, result stays null and this throws.
        return result!!
    }

    /** Logs in as the server's user through a data sync, as Login does. */
    fun loggedIn(): User {
        shadowOf(appCtx as android.app.Application).grantPermissions(*ALL_PERMISSIONS)
        val result = sync(DataSyncer, DataSyncer.Params(HASH, DataSyncer.SyncReason.LOGIN))
        // Any state other than DEFAULT fails the test, with that state in the message.
        check(result == Syncer.State.DEFAULT) { "login sync: $result" }
        awaitSyncs()
        return User.currentUser
    }

    /** The multipart form field [name] of a request the app sent. */
    fun RecordedRequest.field(name: String): String {
        // The boundary comes from the Content-Type parameter, and a missing header or parameter
        // throws.
        val boundary = getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        // Reads a clone of the body, so the same request can be asked for other fields later.
        MultipartReader(body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: throw AssertionError("no field $name")
                // Matches the name by substring in Content-Disposition and returns the first
                // matching part as UTF-8. Reaching the end without a match throws an
                // AssertionError.
                if (part.headers["Content-Disposition"]!!.contains("name=\"$name\"")) return part.body.readUtf8()
            }
        }
    }

    /** The file of the stored image [name]. */
    fun picture(name: String) = File(appCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$name.jpg")

    /**
     * Defaults to the data endpoint, and filtering by encoded path ignores the query.
     */
    fun uploads(path: String = "/api4sql") = requests.filter { it.requestUrl!!.encodedPath == path }

    companion object {
        /**
         * PASSWORD is the text the tests type, and HASH is the value they expect the app to store
         * and send as pass.
         */
        const val PASSWORD = "kanal2024"
        const val HASH = "b895a53e6d32c952d4d86588647d809a"
        val ALL_PERMISSIONS = arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * Served for /api4auswahlfelder. Each long list has parallel short forms of the same
         * length, and for the methods also colours, three entries each.
         */
        val SELECTORS_JSON = """{"sanierungsmethoden":["Heißasphalt","Rundschnitt","VIENNAbit"],
            "sanierungsmethoden_kurz":["HA","RS","VB"],"sanierungsmethoden_farbe":["#D32F2F","#1976D2","#7B1FA2"],
            "deckel_gestellt_von":["Auftraggeber","Eigenlager"],"deckel_gestellt_von_kurz":["AG","EL"],
            "einbauringe":["Ausgleichsring 2 cm","Ausgleichsring 4 cm"],"einbauringe_kurz":["AR2","AR4"],
            "einbauteile":["Schachtdeckel D400 rund","Straßenablauf 50x50"],
            "telefon_name":["Bauleitung","Lager"],"telefon_nummer":["+43 1 0101","+43 1 0102"],
            "verguss_kg_auswahl":[25,50],"gps_issue":"Im Freien warten"}"""

        /**
         * Served for /api4sql: user 7, contracts 101 and 102, and four manholes. Among the values
         * are numbers given as strings ("-17", a quoted date), padded and empty text, and an HTML
         * tag inside a title.
         */
        val USER_JSON = """{"login_user":{"id":7,"name":"Trupp 3"},
            "auftraege":[
              {"id":101,"kunde":"Favoriten","plz":"1100","auftragstitel":"Schachtsanierung <b>Favoriten</b>","bauleiter_info":"Nur 9-15 Uhr","hinzufuegen_info":"Neue Schächte mit Foto"},
              {"id":102,"kunde":"Mödling","plz":"2340","auftragstitel":"Deckel Mödling","bauleiter_info":"","hinzufuegen_info":""}],
            "schaechte":[
              {"id":5001,"auftrag_id":101,"strasse":"Favoritenstraße 112","ortsteil":" Favoriten ","lat":48.1,"lng":16.3,
               "sanierungsmethode":"Heißasphalt","einbauteil":"Schachtdeckel D400 rund","heissasphalt_x_plan":120,"heissasphalt_y_plan":100,
               "bild_v1":"m5001_1.jpg","latitude_bild":"48.2","longitude_bild":"","schacht_id_alt":"-17"},
              {"id":5002,"auftrag_id":101,"strasse":"Quellenstraße 58","ortsteil":"Favoriten","lat":48.2,"lng":16.4,
               "sanierungsmethode":"Rundschnitt","rundschnitt_cm_plan":90,"bemerkungen":"Deckel klappert"},
              {"id":5003,"auftrag_id":101,"strasse":"Simmeringer Hauptstraße 96","ortsteil":"Simmering","lat":48.3,"lng":16.5,
               "sanierungsmethode2":"Heißasphalt","schnittform":"Rechteck","heissasphalt_x":100,"heissasphalt_y":140,"schacht_erledigt_datum":1715003600000},
              {"id":6001,"auftrag_id":102,"strasse":"Hauptstraße 1","ortsteil":"Mödling","lat":48.0,"lng":16.2,"schacht_gestrichen_datum":"1715000000000"}]}"""
    }
}

/** Answers the activity's pending permission request as a user tapping allow (or deny) would. */
fun answerPermissions(activity: Activity, grant: Boolean = true): Array<String>? {
    // Idles first so that a request posted during the activity's start-up reaches the queue of
    // started activities.
    shadowOf(Looper.getMainLooper()).idle()
    // Only peeks, so a started activity that is not a permission request stays queued for the
    // test. When nothing matches, the function returns null.
    val request = shadowOf(activity).peekNextStartedActivity()
        ?.takeIf { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" } ?: return null
    // Takes the request off the queue so the next peek sees whatever is started after it.
    shadowOf(activity).nextStartedActivity
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    // Only a grant changes the shadow application's permissions, and a denial leaves them as they
    // are.
    if (grant) shadowOf(activity.application).grantPermissions(*names)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Delivered as the system would deliver it, with every requested name getting the same result,
    // for example two names give [GRANTED, GRANTED].
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
    // Idles again so the permission callbacks have run before the function returns.
    shadowOf(Looper.getMainLooper()).idle()
    return names
}
