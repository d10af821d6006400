/*
 * Hosts one web page as a fragment. The url is kept through the args delegate. onCreateView builds
 * a ViennaWebView as the whole view, and onViewCreated then loads the url into it. web is
 * lateinit, so scrollCountsForRefresh only works after the view has been created.
 */
package de.landenia.vienna.ui.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import de.landenia.vienna.util.arch.BaseFragment

open class WebFragment() : BaseFragment<ViewBinding>() {
    override val parent: BaseFragment<*>?
        get() = null
    override val menuId: Int?
        get() = null
    override val title: String?
        get() = null

    private lateinit var web: ViennaWebView

    private var url: String by args()

    override val identifiers
        get() = arrayOf<Any?>(url)

    /**
     * Sets the url through the args delegate, which also backs identifiers.
     */
    constructor(url: String) : this() {
        this.url = url
    }

    override fun scrollCountsForRefresh() = web.scrollCountsForRefresh()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        web = ViennaWebView(
            inflater.context
        )
        return web
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        web.load(url)
    }
}
