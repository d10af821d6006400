/*
 * Newsbox web page shown in a WebFragment, tied to the newsbox menu button, with the contract list
 * as its parent screen.
 */
package de.landenia.vienna.ui.activities

import de.landenia.vienna.Constants
import de.landenia.vienna.R
import de.landenia.vienna.ui.fragments.menu.ContractList
import de.landenia.vienna.ui.web.WebFragment

import splitties.init.appCtx

class Newsbox : WebFragment(Constants.newsbox()) {
    override val menuId = R.id.btnNewsbox
    /**
     * Resolved once, when the fragment is constructed, through the application context.
     */
    override val title: String = appCtx.resources.getString(R.string.newsboxTitle)
    override val parent
        get() = ContractList()
}
