/*
 * Shows the current user's contracts as a list ordered by contract index, and tapping a row opens
 * that contract's page. When the view is created, the remembered contract is cleared and a
 * contract sync is started in the background. Each later user update rebuilds the whole list from
 * the current user's contracts.
 */
package de.landenia.vienna.ui.fragments.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.databinding.FContractListBinding
import de.landenia.vienna.databinding.FContractListEntryBinding
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.Contract
import de.landenia.vienna.storage.User
import de.landenia.vienna.storage.done
import de.landenia.vienna.storage.skipped
import de.landenia.vienna.ui.fragments.contract.ContractView
import de.landenia.vienna.util.arch.BaseFragment
import de.landenia.vienna.util.arch.ViewHolder
import de.landenia.vienna.util.arch.backgroundResource
import de.landenia.vienna.util.arch.init
import de.landenia.vienna.util.arch.setVisible
import de.landenia.vienna.util.standard.asHtml
import splitties.init.appCtx
import splitties.resources.styledColor

class ContractList : BaseFragment<FContractListBinding>() {
    override val menuId = R.id.btnContracts
    override val title = appCtx.resources.getString(R.string.contractListTitle)
    /**
     * The parent is null here, while Phones returns a ContractList as its parent.
     */
    override val parent: BaseFragment<*>? = null
    override val layout: (LayoutInflater, ViewGroup?, Boolean) -> FContractListBinding = FContractListBinding::inflate

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //set contract to null
        Preferences.lastContract = null
        // The sync runs asynchronously, so onViewCreated returns before any contract data has been
        // fetched.
        DataSyncer.runAsync(DataSyncer.Params(reason = DataSyncer.SyncReason.CONTRACTS))
    }

    override fun updateUser(user: User) {
        // Rows come from User.currentUser's contracts, sorted ascending by contractIndex, so
        // indices 3, 1, 2 are shown in the order 1, 2, 3.
        binding.list.init(User.currentUser.contracts.values.sortedBy { it.contractIndex }, R.layout.f_contract_list_entry) {
            ContractListEntry(it)
        }
    }

    override fun scrollCountsForRefresh() = true

    inner class ContractListEntry(v: View) : ViewHolder<Contract>(v) {
        override fun View.bind(el: Contract) {
            val b = FContractListEntryBinding.bind(this)
            // Nothing happens on a tap while main is null.
            setOnClickListener { main?.setPage(ContractView(el)) }

            b.title.text = el.title.asHtml()

            // mark the contract once every manhole is done or skipped
            if (el.manholes.values.all { it.done || it.skipped })
                // all returns true for an empty collection, so a contract with no manholes is also
                // marked done. The else branch clears the background, so a view bound earlier to a
                // finished contract does not keep its colour.
                setBackgroundColor(context.styledColor(R.attr.cDone))
            else
                backgroundResource = 0

            // The info line is hidden when the converted text is blank, so a contract without info
            // takes no extra space.
            el.info.asHtml().let {
                b.info.setVisible(it.isNotBlank())
                b.info.text = it
            }
        }
    }
}
