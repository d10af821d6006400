/*
 * Fragment for one contract that shows five tabs in a ViewPager: new manhole, map, manhole list,
 * info and mixers. When its view is created it records the contract as the last one used, starts
 * an asynchronous contract sync and installs the adapter. On the first start after that it jumps
 * to the list tab. The adapter remembers the page shown, so scrollCountsForRefresh can defer to
 * it, and a page listener blocks swipe-refresh while the pager is being dragged.
 */
package de.landenia.vienna.ui.fragments.contract

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import de.landenia.vienna.Constants
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.databinding.FContractViewBinding
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.Contract
import de.landenia.vienna.ui.fragments.menu.ContractList
import de.landenia.vienna.ui.web.WebFragment
import de.landenia.vienna.util.arch.BaseFragment

import splitties.init.appCtx
import splitties.systemservices.inputMethodManager

class ContractView : BaseFragment<FContractViewBinding> {
    @Suppress("unused")
    constructor()

    @Suppress("ConvertSecondaryConstructorToPrimary")
    constructor(contract: Contract) {
        this.contract = contract
    }

    /**
     * Backed by the args delegate with Contract.NONE as default; only the second constructor
     * assigns it.
     */
    private var contract: Contract by args { Contract.NONE }
    /**
     * Set in onViewCreated and cleared in onStart, so the jump to the list tab happens once per
     * created view.
     */
    private var recentlyCreated: Boolean = false

    override val layout: (LayoutInflater, ViewGroup?, Boolean) -> FContractViewBinding = FContractViewBinding::inflate
    override val menuId: Int? = null

    override val title: String
        get() = appCtx.resources.getString(R.string.contractViewTitle, contract.client)
    override val parent
        get() = ContractList()

    override val identifiers: Array<Any?>
        get() = arrayOf(contract)

    override fun scrollCountsForRefresh(): Boolean {
        // Refresh needs an idle pager and the shown page's consent; relies on setPrimaryItem
        // having run, since currentItem is lateinit.
        return swipeRefreshEnabled && (binding.viewPager.adapter as ContractViewAdapter).currentItem.scrollCountsForRefresh()
    }

    class ContractViewAdapter(
            fm: FragmentManager,
            val contract: Contract,
            private val referrerIdent: Array<Any?>
    ) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Used to check if the current Fragment should get the SwipeRefresh
         */
        lateinit var currentItem: BaseFragment<*>

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            // The cast assumes every page returned by getItem is a BaseFragment.
            currentItem = obj as BaseFragment<*>
            super.setPrimaryItem(container, position, obj)
        }

        override fun getItem(pos: Int): Fragment {
            val fragment = when (pos) {
                0 -> NewManhole(contract)
                1 -> WebFragment(Constants.contractmap(contract.id))
                2 -> ManholeList(contract)
                3 -> WebFragment(Constants.contractinfo(contract.id))
                4 -> WebFragment(Constants.mixers(contract.id))
                else -> throw IllegalArgumentException()
            }
            // Every page receives this fragment's referrerIdent.
            fragment.referrerIdent = referrerIdent
            return fragment
        }

        override fun getPageTitle(pos: Int): CharSequence {
            return appCtx.resources.getString(when (pos) {
                0 -> R.string.contractViewTabNew
                1 -> R.string.contractViewTabMap
                2 -> R.string.contractViewTabList
                3 -> R.string.contractViewTabInfo
                4 -> R.string.contractViewTabMixers
                else -> throw IllegalArgumentException()
            })
        }

        /**
         * Must match the cases handled in getItem and getPageTitle.
         */
        override fun getCount() = 5

        // does nothing, pages are kept
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = Unit
    }

    private var swipeRefreshEnabled = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Preferences.lastContract = contract
        DataSyncer.runAsync(DataSyncer.Params(reason = DataSyncer.SyncReason.CONTRACT))
        // childFragmentManager nests the pages inside this fragment.
        binding.viewPager.adapter = ContractViewAdapter(childFragmentManager, contract, referrerIdent)
        recentlyCreated = true
        // prevent Refresh when swiping the ViewPager
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            override fun onPageSelected(position: Int) {
                // Selecting a page re-enables refresh and hides the soft keyboard.
                swipeRefreshEnabled = true
                inputMethodManager.hideSoftInputFromWindow(binding.viewPager.windowToken, 0)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Refresh stays off while dragging or settling, until the pager is idle again.
                swipeRefreshEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })
    }

    override fun onStart() {
        // With 5 pages, a limit of 5 keeps every other page loaded beside the current one.
        binding.viewPager.offscreenPageLimit = 5
        super.onStart()
        if (recentlyCreated) {
            // Index 2 is the manhole list tab; later starts keep the tab the user last chose.
            binding.viewPager.currentItem = 2
            recentlyCreated = false
        }
    }
}
