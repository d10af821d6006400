/*
 * Checks rules below the UI: the JSON adapters of Contract, Manhole and TimeEntry, ApiMapper's
 * diff and deserialize, DataSyncer's error states, argument storage in fragments and activities,
 * permission dispatch, and Selectors.reload. Most tests build values directly or from USER_JSON
 * and compare the parsed or serialised form. The sync test instead breaks the server in several
 * ways in turn and checks after each one that the stored data is unchanged. The strings helpers
 * flatten JSON into string maps, so sets of objects compare regardless of key or array order.
 */
package de.landenia.vienna

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.squareup.moshi.JsonDataException
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.ApiMapper
import de.landenia.vienna.storage.Contract
import de.landenia.vienna.storage.Manhole
import de.landenia.vienna.storage.TimeEntry
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.activities.Login
import de.landenia.vienna.ui.fragments.contract.ContractView
import de.landenia.vienna.ui.fragments.contract.manhole.ManholeView
import de.landenia.vienna.util.collections.Store
import de.landenia.vienna.util.collections.putArgs
import de.landenia.vienna.util.io.ImageFile
import de.landenia.vienna.util.requestPermission
import de.landenia.vienna.util.standard.Syncer
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import splitties.init.appCtx

class RulesTest : AppTest() {
    /**
     * Each value becomes its toString form, so numbers and nested arrays compare as text: 101
     * becomes "101", and a reason array becomes ["sync_button"].
     */
    private fun JSONObject.strings() = keys().asSequence().associateWith { get(it).toString() }
    /**
     * A set drops both array order and duplicates.
     */
    private fun JSONArray.strings() = (0 until length()).map { getJSONObject(it).strings() }.toSet()

    /** ContractManholesAdapter: an old-id key is stored as a reference to its manhole and resolved on reading. */
    @Test
    fun contractManholeReferences() {
        val manhole = Manhole(id = 5001, street = "Favoritenstraße 112")
        // The same manhole sits under its id and under -17. The second key is written as the bare
        // id 5001 rather than as a second copy.
        val json = Contract.parser.toJson(Contract(id = 101, manholes = ConcurrentHashMap(mapOf(5001L to manhole, -17L to manhole))))
        assertTrue(json, "\"-17\":5001" in json)
        val read = Contract.parser.fromJson(json)!!.manholes
        assertEquals("Favoritenstraße 112", read[-17L]!!.street)
        // Reading resolves the reference to the very same instance.
        assertSame(read[5001L], read[-17L])
        // A reference to an id that is not in the map (-3 to 99) fails with JsonDataException.
        assertThrows(JsonDataException::class.java) { Contract.parser.fromJson("""{"id":1,"manholes":{"-3":99}}""") }
    }

    /** Qualifier and compat adapters read the API's string forms and write them back. */
    @Test
    fun adaptersReadApiForms() {
        // Numbers arrive as strings, the district is padded, the longitude is empty, and
        // sanierungsmethode2 names a method the selectors do not know.
        val m = Manhole.parser.fromJson("""{"id":1,"schacht_gestrichen_datum":"1715000000000","ortsteil":" Simmering ",
            "latitude_bild":"48.2","longitude_bild":"","schacht_id_alt":"-17","bild_v1":"x.jpg","schnittform":"Rund",
            "sanierungsmethode":"VIENNAbit","sanierungsmethode2":"Unbekannt"}""")!!
        assertEquals(1715000000000L, m.skipDate)
        assertEquals("Simmering", m.district)
        // An empty coordinate string reads as 0.0.
        assertEquals(48.2 to 0.0, m.imgLat to m.imgLng)
        assertEquals(-17L, m.oldId)
        // bild_v1 becomes an ImageFile without the extension, and writing adds ".jpg" back.
        assertEquals(ImageFile("x"), m.img1)
        assertEquals(Selectors.Measure.ROUND, m.measure)
        assertSame(Selectors.Method.VIENNABIT, m.methodPlan)
        // The known plan method maps to the VIENNABIT constant; the unknown actual method reads as
        // null instead of failing.
        assertNull(m.method)
        val back = Manhole.parser.toJsonValue(m) as Map<*, *>
        assertEquals(listOf("x.jpg", "1715000000000", "Rund"), listOf(back["bild_v1"], back["schacht_gestrichen_datum"], back["schnittform"]))
        // An unparsable date and a null date both read as 0, and a null message reads as an empty
        // string.
        assertEquals(0L, Manhole.parser.fromJson("""{"schacht_gestrichen_datum":"gestern"}""")!!.skipDate)
        assertEquals("", ApiMapper.moshi.adapter(TimeEntry::class.java).fromJson("""{"zeit":1,"message":null,"reason":[]}""")!!.message)
        assertEquals(0L, Manhole.parser.fromJson("""{"schacht_gestrichen_datum":null}""")!!.skipDate)
    }

    /** ApiMapper.diff: only changed fields (plus ids) of changed or new manholes, time entries in full, the reason. */
    @Test
    fun diffSendsOnlyChanges() {
        val user = loggedIn()
        val orig = User.getSavedOrig()
        // With nothing changed since the saved original, the diff carries neither manholes nor
        // contracts.
        val unchanged = JSONObject(ApiMapper.serializeDiff(orig, DataSyncer.SyncReason.LOGIN))
        assertFalse(unchanged.toString(), unchanged.has("schaechte") || unchanged.has("auftraege"))
        val contract = user.contracts[101]!!
        contract.manholes[5002]!!.comment = "Deckel getauscht"
        // A new local manhole with a negative id and only a street set.
        contract.manholes[-5] = Manhole(contract = contract, id = -5, contractId = 101, street = "Neugasse 1")
        user.timeEntries += TimeEntry(1715000000000, "OK", 48.1, 16.3, listOf("sync_button"))

        val out = JSONObject(ApiMapper.serializeDiff(orig, DataSyncer.SyncReason.BUTTON))
        // The edited manhole sends id, auftrag_id and only the changed bemerkungen. The new one
        // sends only id, auftrag_id and strasse, none of its defaulted fields. The time entry goes
        // in full, with reason as JSON array text.
        assertEquals(setOf(mapOf("id" to "5002", "auftrag_id" to "101", "bemerkungen" to "Deckel getauscht"),
            mapOf("id" to "-5", "auftrag_id" to "101", "strasse" to "Neugasse 1")), out.getJSONArray("schaechte").strings())
        assertEquals(setOf(mapOf("zeit" to "1715000000000", "message" to "OK", "latitude" to "48.1", "longitude" to "16.3",
            "reason" to "[\"sync_button\"]")), out.getJSONArray("zeiterfassung").strings())
        assertEquals("Manuell aktiviert", out.getString("grund"))
        // No contract changed, so no auftraege key is written.
        assertFalse(out.has("auftraege"))
    }

    /** ApiMapper.deserialize: empty body, leading string, unknown contract, indices, old ids, malformed text. */
    @Test
    fun deserializeEdgeCases() {
        fun read(s: String) = ApiMapper.deserialize(s.byteInputStream())
        // An empty body yields null rather than an exception.
        assertNull(read(""))
        // A JSON string before the user object is accepted. A manhole whose auftrag_id 999 names
        // no contract is dropped, so 9001 is missing from manholes().
        val user = read("\"Wartung\"" + USER_JSON.replace("\"schaechte\":[", "\"schaechte\":[{\"id\":9001,\"auftrag_id\":999},"))!!
        assertEquals(mapOf(101 to 0, 102 to 1), user.contracts.mapValues { it.value.contractIndex })
        // Manhole indices count from 1 within each contract, so 6001 gets 1 again.
        assertEquals(mapOf(5001L to 1, 5002L to 2, 5003L to 3, 6001L to 1), user.manholes().mapValues { it.value.manholeIndex })
        // The old id -17 resolves to the same instance as 5001, as in the adapter test.
        assertSame(user.contracts[101]!!.manholes[5001L], user.contracts[101]!!.manholes[-17L])
        val bad = """{"auftraege":[{"id":"x"}]}"""
        // The exception carries the raw text it failed on.
        assertEquals(bad, assertThrows(ApiMapper.DeserializationException::class.java) { read(bad) }.serializedJson)
    }

    /** DataSyncer error states: each failed answer gives its state and leaves the user's data alone. */
    @Test
    fun syncErrorsKeepUserData() {
        loggedIn()
        // Snapshot of the stored original, compared after every failed sync.
        val original = File(appCtx.filesDir, "original.json").readText()
        // The cases build on each other, with each one breaking the server further. An empty
        // answer gives ERR_INVALID_PASS and a truncated object ERR_MALFORMED. HTTP 500 and a
        // shut-down server give ERR_EXCEPTION. A host in the reserved .invalid domain gives
        // ERR_NO_ANSWER.
        val cases = listOf(
            { answers["/api4sql"] = "" } to DataSyncer.State.ERR_INVALID_PASS,
            { answers["/api4sql"] = """{"auftraege":[{"id":""" } to DataSyncer.State.ERR_MALFORMED,
            { server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500) } } to Syncer.State.ERR_EXCEPTION,
            { server.shutdown() } to Syncer.State.ERR_EXCEPTION,
            { System.setProperty("vienna.server", "http://vienna.invalid") } to Syncer.State.ERR_NO_ANSWER)
        for ((answer, state) in cases) {
            answer()
            assertSame(state, sync(DataSyncer, DataSyncer.Params(HASH, DataSyncer.SyncReason.BUTTON)))
            awaitSyncs()
            // The stored original, the contract keys and the hash must all survive each failure.
            assertEquals(original, File(appCtx.filesDir, "original.json").readText())
            assertEquals(setOf(101, 102), User.currentUser.contracts.keys)
            assertEquals(HASH, Preferences.hash)
        }
    }

    /** Bundle/Store: arguments hold references that resolve to the current user's objects; defaults and misses. */
    @Test
    fun argumentsRoundTrip() {
        // The page is built from the first login's objects. After reloadCurrentUser, its
        // identifiers must resolve to the new user's instances, so arguments hold references
        // rather than the objects themselves.
        val page = ManholeView(loggedIn().contracts[101]!!.manholes[5002]!!)
        User.reloadCurrentUser()
        awaitSyncs()
        val contract = User.currentUser.contracts[101]!!
        assertSame(contract.manholes[5002L], page.identifiers[0])
        assertSame(contract, (page.parent as ContractView).identifiers[0])
        // A ManholeView built without a manhole resolves to Manhole.NONE.
        assertSame(Manhole.NONE, ManholeView().identifiers[0])
        val store = Store()
        val url: String by store()
        // Reading a delegated property whose key the store lacks throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { url }
        // autoLogin is false when the intent's arguments say so, and true when they are absent.
        assertFalse(Robolectric.buildActivity(Login::class.java, Intent().putArgs(Login::autoLogin to false)).get().autoLogin)
        assertTrue(Robolectric.buildActivity(Login::class.java).get().autoLogin)
    }

    /** Permission results reach the handlers of their request once; granted permissions need no request. */
    @Test
    fun permissionResultsDispatch() {
        val login = start(Login::class.java)
        // Answers whatever Login asks for on start, so later requests start from an empty queue.
        answerPermissions(login)
        val calls = mutableListOf<Any>()
        fun request(vararg perms: String) = login.requestPermission(arrayOf(*perms), { calls.add("ok") }, { calls.add(it) })
        fun answer(vararg results: Int) = shadowOf(login).nextStartedActivity.let { request ->
            val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            // The same result is delivered twice, and the calls list shows that each request's
            // handler runs only once.
            repeat(2) { shadowOf(login).receiveResult(request, Activity.RESULT_OK, Intent(request).putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)) }
        }
        // No request activity starts and the success handler runs at once.
        request(WRITE_EXTERNAL_STORAGE)
        assertEquals(listOf("ok"), calls)
        assertNull(shadowOf(login).peekNextStartedActivity())
        request(CAMERA)
        answer(PERMISSION_GRANTED)
        assertEquals(listOf("ok", "ok"), calls)
        request(CAMERA, ACCESS_FINE_LOCATION)
        answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        // A partly denied request calls the failure handler with the denied names only.
        assertEquals(listOf("ok", "ok", listOf(ACCESS_FINE_LOCATION)), calls)
    }

    /** Selectors.reload: a missing or malformed file keeps the old values; methods without a colour are dropped. */
    @Test
    fun selectorsReloadKeepsOldValues() {
        val file = File(appCtx.filesDir, "selectors.json")
        // Two methods but only one colour, so Gießen is dropped.
        file.writeText("""{"deckel_gestellt_von":["Bauherr"],"deckel_gestellt_von_kurz":["BH"],
            "sanierungsmethoden":["Fräsen","Gießen"],"sanierungsmethoden_kurz":["FR","GI"],"sanierungsmethoden_farbe":["#112233"]}""")
        Selectors.reload()
        assertNotNull(Selectors.Method.from("Fräsen"))
        assertNull(Selectors.Method.from("Gießen"))
        file.delete()
        // With the file missing, reload throws FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) { Selectors.reload() }
        file.writeText("""{"deckel_gestellt_von":["Lager"],"deckel_gestellt_von_kurz":[""")
        // Truncated JSON throws IOException.
        assertThrows(IOException::class.java) { Selectors.reload() }
        // componentOrigins still holds the values from the last good reload: Bauherr to BH, plus
        // an entry mapping "" to "".
        assertEquals(mapOf("" to "", "Bauherr" to "BH"), Selectors.componentOrigins)
    }
}
