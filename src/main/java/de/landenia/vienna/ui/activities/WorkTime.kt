/*
 * Work time web page shown in a WebFragment, tied to the work time menu button, with the contract
 * list as parent and its hash overridden to null.
 */
package de.landenia.vienna.ui.activities

import de.landenia.vienna.Constants
import de.landenia.vienna.R
import de.landenia.vienna.ui.fragments.menu.ContractList
import de.landenia.vienna.ui.web.WebFragment

import splitties.init.appCtx

class WorkTime : WebFragment(Constants.worktime()) {
    override val menuId = R.id.btnWorkTime
    /**
     * Resolved once, when the fragment is constructed, through the application context.
     */
    override val title: String = appCtx.resources.getString(R.string.workTimeTitle)
    override val parent
        get() = ContractList()

    // no hash is added for this page
    override val hash
        get() = null
}
