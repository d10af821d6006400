/*
 * Checks the list and web pages of Main: the contract list, a contract's manhole list, the
 * new-manhole form, the phone book, and the Newsbox web page with its offline fallback and link
 * handling. Each test logs in through openMain, which stores the activity in main. Pages are then
 * switched with setPage and read from R.id.content. Recycler rows come from a forced measure and
 * layout at a fixed size. rebound binds one holder twice, to catch state that a recycled row would
 * carry over. Web behaviour is driven by calling the ViennaWebClient callbacks directly with a
 * hand-built request.
 */
package de.landenia.vienna

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.activities.Main
import de.landenia.vienna.ui.activities.Newsbox
import de.landenia.vienna.ui.fragments.contract.ContractView
import de.landenia.vienna.ui.fragments.contract.ManholeList
import de.landenia.vienna.ui.fragments.contract.NewManhole
import de.landenia.vienna.ui.fragments.contract.manhole.ManholeView
import de.landenia.vienna.ui.fragments.menu.Phones
import de.landenia.vienna.ui.web.ViennaWebClient
import de.landenia.vienna.ui.web.ViennaWebView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import splitties.resources.styledColor

/** Native graphics, as on a device: the legacy BitmapFactory would take the server's not-found page for m5001_1.jpg as an image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagesTest : AppTest() {
    /**
     * Set by openMain and read by page() and the helpers, so every test calls openMain first.
     */
    private lateinit var main: Main

    private fun openMain(): Main {
        loggedIn()
        main = start(Main::class.java)
        awaitSyncs()
        return main
    }

    /**
     * The fragment currently shown as Main's page.
     */
    private fun page(): Fragment = main.supportFragmentManager.findFragmentById(R.id.content)!!

    /**
     * A RecyclerView creates child rows only during layout. Measuring it at exactly 1080 by 5000
     * pixels and laying it out yields the rows that fit in that area, and not necessarily every
     * adapter item.
     */
    private fun rows(list: RecyclerView): List<View> {
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map(list::getChildAt)
    }

    /** The row that a holder shows when bound to [from], then recycled for [to], as scrolling does. */
    @Suppress("UNCHECKED_CAST")
    private fun rebound(list: RecyclerView, from: Int, to: Int): View {
        // The unchecked cast lets the typed bind calls accept any holder.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The holder is created with to's view type so that the second bind fits it. The first
        // bind, to from, leaves whatever state that item sets, and the bind to to must override
        // it.
        return adapter.createViewHolder(list, adapter.getItemViewType(to)).also {
            adapter.bindViewHolder(it, from)
            adapter.bindViewHolder(it, to)
        }.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun contractView(cid: Int): ContractView {
        main.setPage(ContractView(User.currentUser.contracts[cid]!!))
        awaitSyncs()
        return page() as ContractView
    }

    /**
     * single() fails if the contract's child fragments hold none, or more than one, of that type,
     * so the tab must already be created.
     */
    private inline fun <reified T : Fragment> ContractView.tab(): T =
        childFragmentManager.fragments.filterIsInstance<T>().single()

    /** Contract list: contractIndex order, HTML title, blank info hidden, all-finished contract marked; tap opens its list tab. */
    @Test
    fun contractListOpensContract() {
        // Swaps the objects of contracts 101 and 102 in the login answer: $2,$1 writes the second
        // match before the first. After the swap, 102's title is listed first.
        answers["/api4sql"] = USER_JSON.replace(Regex("""(\{"id":101.*?\}),\s*(\{"id":102.*?\})"""), "$2,$1")
        openMain()
        val entries = rows(main.findViewById(R.id.list))
        assertEquals(listOf("Deckel Mödling", "Schachtsanierung Favoriten"), entries.map { it.text(R.id.title) })
        // The first entry's blank info is GONE; the second entry shows its text.
        assertEquals(listOf(View.GONE, View.VISIBLE), entries.map { it.findViewById<View>(R.id.info).visibility })
        assertEquals("Nur 9-15 Uhr", entries[1].text(R.id.info))
        // The all-finished contract's row has a ColorDrawable background in cDone; the other row
        // has no ColorDrawable.
        assertEquals(main.styledColor(R.attr.cDone), (entries[0].background as ColorDrawable).color)
        assertTrue(entries[1].background !is ColorDrawable)
        // A holder bound first to the finished contract and then to the other must lose the done
        // background.
        assertTrue(rebound(main.findViewById(R.id.list), 0, 1).background !is ColorDrawable)

        entries[1].performClick()
        awaitSyncs()
        val view = page() as ContractView
        assertEquals("Auftrag: Favoriten", main.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        val pager = view.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager)
        // Tapping opens the contract on pager item 2, the ManholeList tab, and stores it as
        // lastContract.
        assertEquals(2, pager.currentItem)
        assertTrue(pager.adapter!!.instantiateItem(pager, 2) is ManholeList)
        assertEquals(101, Preferences.lastContract?.id)
    }

    /** Manhole list: index order, one header per district run (server district trimmed), composed texts, frames; tap opens the manhole. */
    @Test
    fun manholeListGroupsByDistrict() {
        openMain()
        val list = contractView(101).tab<ManholeList>().requireView() as RecyclerView
        val shown = rows(list)
        // Header rows are plain TextViews, and item rows are read through R.id.location. trim
        // drops the padding of the composed text. Each district heads its run once: two Favoriten
        // rows sit under one header, then Simmering.
        assertEquals(listOf("Favoriten", "1 Favoritenstraße 112", "2 Quellenstraße 58 Deckel klappert", "Simmering", "3 Simmeringer Hauptstraße 96"),
            shown.map { (it as? TextView ?: it.findViewById(R.id.location)).text.toString().trim() })
        // The info line joins the job with a "Deckel: " label even when the cover value is empty.
        assertEquals("Schachtdeckel D400 rund, Deckel: ", shown[1].text(R.id.info))
        // each row's frame in its own planned method's colour
        assertEquals(listOf(0xFFD32F2F, 0xFF1976D2).map { PorterDuffColorFilter(it.toInt(), PorterDuff.Mode.SRC_IN) },
            shown.subList(1, 3).map { it.findViewById<View>(R.id.methodMeasure).background.colorFilter })
        // a recycled row keeps no photo of the manhole it showed before
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Writes a valid 4x4 PNG under the name m5001_1, so that only position 1 finds a picture
        // to load.
        picture("m5001_1").writeBytes(photo.toByteArray())
        // Bound 2 then 1, the holder shows the photo. Bound 1 then 2, it must end with no
        // drawable, so binding clears the image rather than keeping the earlier one.
        assertNotNull(rebound(list, 2, 1).findViewById<ImageView>(R.id.imageBack).drawable)
        assertNull(rebound(list, 1, 2).findViewById<ImageView>(R.id.imageBack).drawable)
        // shown[2] is the second manhole row; tapping it opens that manhole's page.
        shown[2].performClick()
        idle()
        assertTrue((page() as ManholeView).requireView().findViewById<TextView>(R.id.street).text.contains("2 Quellenstraße 58"))
    }

    /** New manhole: commit adds a local manhole shown as "neu" in the list and clears the form; an empty street is refused. */
    @Test
    fun newManholeIsAddedToContract() {
        openMain()
        val view = contractView(101)
        val form = view.tab<NewManhole>().requireView()
        fun field(id: Int) = form.findViewById<TextInputLayout>(id).editText!!
        field(R.id.street).setText("Laxenburger Straße 5")
        field(R.id.district).setText("1100 Wien")
        field(R.id.comment).setText("Rahmen gebrochen")
        // Picks Rundschnitt by its text; first throws if the entry is missing.
        form.findViewById<Spinner>(R.id.method).apply { setSelection((0 until count).first { getItemAtPosition(it)?.toString() == "Rundschnitt" }) }
        // Position 1 of the job spinner, which the assertion below expects to be "Schachtdeckel
        // D400 rund".
        form.findViewById<Spinner>(R.id.job).setSelection(1)
        form.findViewById<View>(R.id.btncommit).performClick()
        idle()

        assertEquals(main.getString(R.string.newManholeSuccess), ShadowToast.getTextOfLatestToast())
        val added = User.currentUser.contracts[101]!!.manholes.values.single { it.id < 0 }
        // A new manhole gets index Int.MAX_VALUE, which places it after every server manhole in
        // the list.
        assertEquals(Int.MAX_VALUE, added.manholeIndex)
        assertEquals(listOf("Laxenburger Straße 5", "1100 Wien", "Rundschnitt", "Schachtdeckel D400 rund", "Rahmen gebrochen"),
            listOf(added.street, added.district, added.method?.text, added.job, added.comment))
        val last = rows(view.tab<ManholeList>().requireView() as RecyclerView).last()
        // A local manhole shows "neu" where server rows show their index number.
        assertEquals("neu Laxenburger Straße 5 Rahmen gebrochen", last.text(R.id.location).trim())
        // After a commit, street and comment are empty and the district returns to its default,
        // "1100 Favoriten".
        assertEquals(listOf("", "1100 Favoriten", ""), listOf(field(R.id.street), field(R.id.district), field(R.id.comment)).map { it.text.toString() })

        // A commit with a district but no street is refused with the empty-location toast, and no
        // second local manhole appears.
        field(R.id.district).setText("1100 Wien")
        form.findViewById<View>(R.id.btncommit).performClick()
        idle()
        assertEquals(main.getString(R.string.newManholeEmptyLocation), ShadowToast.getTextOfLatestToast())
        assertEquals(1, User.currentUser.contracts[101]!!.manholes.values.count { it.id < 0 })
    }

    /** Phones: lists the selector phone book; a tap dials the number. */
    @Test
    fun phonesDial() {
        openMain()
        main.setPage(Phones())
        val entries = rows(main.findViewById(R.id.phones))
        // Name and number are joined per row, in phone-book order.
        assertEquals(listOf("Bauleitung +43 1 0101", "Lager +43 1 0102"), entries.map { it.text(R.id.name) + " " + it.text(R.id.number) })
        entries[1].performClick()
        // A tap starts an ACTION_VIEW intent on a tel: uri holding the number as shown, spaces
        // included.
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals(Uri.parse("tel:+43 1 0102"), dial.data)
    }

    /**
     * The online WebView, offline view and warning of the current page, in that order; shown()
     * turns them into visibility flags.
     */
    private fun web(): Triple<WebView, View, View> = page().requireView().let {
        Triple(it.findViewById(R.id.webOnline), it.findViewById(R.id.webOffline), it.findViewById(R.id.webWarning))
    }

    private fun shown() = web().toList().map { it.visibility == View.VISIBLE }

    /** Web pages: without a hash, or when the page's own load errors, the offline copy and warning replace the online view. */
    @Test
    fun webPageFallsBackOffline() {
        openMain()
        // Without a hash, the page shows the offline copy and the warning and never loads a URL.
        Preferences.hashNullable = null
        main.setPage(Newsbox())
        assertEquals(listOf(false, true, true), shown())
        assertNull(shadowOf(web().first).lastLoadedUrl)

        Preferences.hashNullable = HASH
        main.setPage(Newsbox())
        val web = web().first
        val url = shadowOf(web).lastLoadedUrl
        val client = web.webViewClient as ViennaWebClient
        // The callbacks are called directly: a start followed by a clean finish shows the online
        // view alone.
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
        assertEquals(listOf(true, false, false), shown())

        client.onPageStarted(web, url, null)
        // An error between start and finish makes that finish switch to offline and warning.
        client.onReceivedError(web, request(url), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        client.onPageFinished(web, url)
        assertEquals(listOf(false, true, true), shown())

        // loaded again within the watchdog's 6 s: the first load's watchdog leaves the second one alone
        val view = page().requireView() as ViennaWebView
        // The first load only starts and never finishes; the second load starts and finishes
        // cleanly.
        view.load(url)
        (web.webViewClient as ViennaWebClient).onPageStarted(web, url, null)
        view.load(url)
        (web.webViewClient as ViennaWebClient).apply { onPageStarted(web, url, null); onPageFinished(web, url) }
        // Sleeps in real time past 6 s, then idles so that any watchdog work posted meanwhile
        // runs. The page must still be online.
        Thread.sleep(6500)
        idle()
        assertEquals(listOf(true, false, false), shown())
    }

    /** Links in a page: network pages stay in the view, other links (tel:, files) open in their app. */
    @Test
    fun webLinksOpenOutsideUnlessNetworkPage() {
        openMain()
        main.setPage(Newsbox())
        val web = web().first
        val client = web.webViewClient as ViennaWebClient
        // An http page is kept in the view: the method returns false and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1/seite")))
        assertNull(shadowOf(main).nextStartedActivity)
        // A tel: link is handed out: the method returns true and an intent carries the same uri.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+4310101")))
        assertEquals(Uri.parse("tel:+4310101"), shadowOf(main).nextStartedActivity.data)
        // A PDF on the same host counts as a file and leaves the view through an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1/plan.pdf")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }

    /**
     * A main-frame GET with a gesture and no headers; only getUrl carries data from the test.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
}
