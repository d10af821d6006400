/*
 * Runs the app's main screen, a drawer activity that swaps BaseFragment pages into the content
 * container and shows sync and work-time state in the toolbar and sidebar. Startup,
 * pull-to-refresh, back press and most drawer items end in setPage, which passes on the referrer,
 * can restore or save fragment state in pageStore under the page hash, replaces the fragment and
 * updates title and checked menu item. EventBus handlers, registered only between onStart and
 * onStop, drive the sync button, progress bar, last-sync text and lamps from DataSyncer events.
 * pageStore survives recreation through the saved-instance bundle, while the shown page is found
 * again in the fragment manager in onPostCreate.
 */
package de.landenia.vienna.ui.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.SparseArray
import android.view.MenuItem
import android.view.ViewTreeObserver
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import de.landenia.vienna.Constants
import de.landenia.vienna.Preferences
import de.landenia.vienna.R
import de.landenia.vienna.Selectors
import de.landenia.vienna.SyncDoneEvent
import de.landenia.vienna.SyncProgressEvent
import de.landenia.vienna.SyncStartedEvent
import de.landenia.vienna.TimeentryEvent
import de.landenia.vienna.databinding.AMainBinding
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.TimeEntry
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.fragments.contract.ContractView
import de.landenia.vienna.ui.fragments.menu.ContractList
import de.landenia.vienna.ui.fragments.menu.Phones
import de.landenia.vienna.util.Sys
import de.landenia.vienna.util.arch.BaseActivity
import de.landenia.vienna.util.arch.BaseFragment
import de.landenia.vienna.util.arch.colorize
import de.landenia.vienna.util.arch.setVisible
import de.landenia.vienna.util.collections.putArgs
import de.landenia.vienna.util.collections.toMap
import de.landenia.vienna.util.standard.Syncer
import de.landenia.vienna.util.standard.Timestamped
import java.text.SimpleDateFormat
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import splitties.alertdialog.appcompat.alertDialog
import splitties.alertdialog.appcompat.message
import splitties.alertdialog.appcompat.positiveButton
import splitties.alertdialog.appcompat.titleResource
import splitties.init.appCtx
import splitties.resources.styledColor

class Main : BaseActivity() {

	/**
	 * The page most recently shown by setPage; null until onPostCreate, and read by refresh,
	 * navigation, back and the scroll listener.
	 */
	private var currPage: BaseFragment<*>? = null
	/**
	 * Saved fragment states keyed by page hash; stale entries are only pruned when setPage runs
	 * with saveStates.
	 */
	private val pageStore: MutableMap<Int, Timestamped<Fragment.SavedState>> = mutableMapOf()

	private lateinit var binding: AMainBinding

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = AMainBinding.inflate(layoutInflater)
		setContentView(binding.root)

		// A fixed 0 to 100 range lets onSyncProgress write a percentage directly.
		binding.syncProgress.isIndeterminate = false
		binding.syncProgress.max = 100

		setSupportActionBar(binding.toolbar)
		supportActionBar?.setDisplayShowTitleEnabled(false)

		val toggle = ActionBarDrawerToggle(this,
				binding.drawerLayout, binding.toolbar,
				R.string.empty, R.string.empty)
		binding.drawerLayout.addDrawerListener(toggle)
		toggle.syncState()

		binding.workTimeLamp.setOnClickListener {
			User.currentUser.switchWorkTime(this, TimeEntry.Reason.WORKTIME_LAMP)
		}
		updateWorkTimeLamp()

		binding.navView.setNavigationItemSelectedListener(this::onNavigationItemSelected)
		binding.sidebar.version.text = appCtx.resources.getString(R.string.version, "2.4.1")
		updateLastSync(Syncer.State.DEFAULT)
		binding.sidebar.btnSyncNow.setOnClickListener {
			User.currentUser.apply {
				createTimeEntry(this@Main, TimeEntry.Reason.SYNC_BTN)
				// The callback re-enables the button that onSyncStarted disabled.
				DataSyncer.runAsync(DataSyncer.Params(reason = DataSyncer.SyncReason.BUTTON), callback = {
					binding.sidebar.btnSyncNow.isEnabled = true
				}, force = true)
			}
		}
		binding.sidebar.themeSwitch.setOnClickListener {
			Sys.nightMode = !Sys.nightMode
		}

		// Refresh builds a fresh instance of the current page's class with the same arguments, or
		// a ContractList without a page; saveStates is false, so no stored state comes back.
		// Class.newInstance needs an accessible no-argument constructor.
		binding.pullToRefresh.setOnRefreshListener {
			setPage(currPage?.let {
				it.javaClass.newInstance().apply {
					arguments = it.arguments
				}
			} ?: ContractList(), false)
			// setPage commits synchronously, so the spinner can be stopped right away.
			binding.pullToRefresh.isRefreshing = false
		}

		if (savedInstanceState == null) {
			newAppStart()
		} else {
			// A missing array restores nothing; each stored bundle must hold "data" or the
			// non-null assertion throws.
			for ((key, value) in (savedInstanceState.getSparseParcelableArray<Bundle>("pageStore") ?: SparseArray()).toMap()) {
				pageStore[key] = Timestamped(value.getParcelable<Fragment.SavedState>("data")!!).apply {
					timestamp = value.getLong("timestamp")
				}
			}
		}
	}


	override fun onStart() {
		super.onStart()
		binding.sidebar.btnSyncNow.setText(R.string.btnSyncNow)
		EventBus.getDefault().register(this)
		// Added here and removed in onStop so the listener is attached only while the activity is
		// visible.
		binding.pullToRefresh.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
	}

	override fun onStop() {
		EventBus.getDefault().unregister(this)
		super.onStop()
		binding.pullToRefresh.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
	}

	private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
		// Swipe-to-refresh follows the current page's scroll position and stays on when no page is
		// set.
		binding.pullToRefresh.isEnabled = (currPage?.scrollCountsForRefresh() ?: true)
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	fun onSyncStarted(event: SyncStartedEvent) {
		// Events from other syncers are ignored.
		if (event.syncer == DataSyncer) {
			binding.sidebar.btnSyncNow.isEnabled = false
			binding.syncProgress.progress = 0
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	fun onSyncDone(event: SyncDoneEvent) {
		if (event.syncer == DataSyncer) {
			binding.sidebar.btnSyncNow.isEnabled = true
			updateWorkTimeLamp()
			updateLastSync(event.state)
			binding.syncProgress.progress = 0
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	fun onSyncProgress(event: SyncProgressEvent) {
		// Progress is only updated while the button is disabled, between the start and done
		// events. With five ORDER entries and the stage at index 2 this gives 2 / 4 * 100 = 50.
		if (event.syncer == DataSyncer && !binding.sidebar.btnSyncNow.isEnabled) {
			binding.syncProgress.progress = ((DataSyncer.Stage.ORDER.indexOf(event.stage.msgRes).toDouble()
					/ (DataSyncer.Stage.ORDER.size - 1)) * 100).toInt()
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	fun onTimeentryCreated(event: TimeentryEvent) = updateWorkTimeLamp()


	private fun updateWorkTimeLamp() {
		binding.workTimeLamp.colorFilter = colorize(styledColor(
				if (Preferences.isWorking) R.attr.cLampOnline else R.attr.cLampOffline))
		binding.workTimeLamp.setVisible(Sys.hasNfc && Preferences.isWorking)
	}

	/**
	 * DEFAULT shows the last success time and the online lamp; ERR_CANCELLATION leaves both
	 * unchanged; any other state turns the lamp offline but keeps the old text.
	 */
	private fun updateLastSync(state: Syncer.State) {
		if (state == Syncer.State.DEFAULT) {
			binding.sidebar.lastSync.text = appCtx.resources.getString(R.string.lastSyncText,
					SimpleDateFormat.getDateTimeInstance().format(Date(Preferences.lastSuccessTime(DataSyncer))))
			binding.sidebar.onlineLamp.colorFilter = colorize(styledColor(R.attr.cLampOnline))
		} else if (state != Syncer.State.ERR_CANCELLATION) {
			binding.sidebar.onlineLamp.colorFilter = colorize(styledColor(R.attr.cLampOffline))
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		// Each entry becomes a bundle with "timestamp" and "data", keyed by hash, matching the
		// read in onCreate.
		SparseArray<Bundle>().apply {
			for ((key, value) in pageStore) {
				put(key, Bundle().apply {
					putLong("timestamp", value.timestamp)
					putParcelable("data", value.el)
				})
			}
			outState.putSparseParcelableArray("pageStore", this)
		}
	}


	/**
	 * Runs only on a fresh start, not after recreation.
	 */
	private fun newAppStart() {
		if (!Sys.locationEnabled) {
			notifyLocation()
		}
		if (!DataSyncer.lastSyncWorked) {
			Snackbar.make(binding.coordinator, "Dies ist eine offline version", Snackbar.LENGTH_LONG).show()
		}
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)

		// The first page is set here only on a fresh start. After recreation the fragment manager
		// restores the displayed fragment itself, and it becomes the current page again.
		if (savedInstanceState == null) {
			setPage(Preferences.lastContract?.let { ContractView(it) } ?: ContractList())
		} else {
			currPage = supportFragmentManager.findFragmentById(R.id.content) as BaseFragment<*>?
		}
	}

	override fun onPause() {
		super.onPause()
		// The user is saved every time the activity pauses.
		User.currentUser.saveInBackground()
	}

	private fun notifyLocation() {
		alertDialog {
			titleResource = R.string.gpsDisabled
			message = Selectors.gpsIssue
			positiveButton(R.string.gpsBtnEnable) {
				val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
				startActivity(intent)
			}
		}.show()
	}

	private fun onNavigationItemSelected(item: MenuItem): Boolean {
		// Sign-out clears the remembered contract, opens Login with autoLogin off and finishes
		// this activity.
		if (item.itemId == R.id.btnSignout) {
			Preferences.lastContract = null
			Intent(this, Login::class.java).apply {
				putArgs(Login::autoLogin to false)
				startActivity(this)
			}
			finish()
			return true
		} else if (item.itemId == currPage?.menuId) {
			return true
		}

		binding.drawerLayout.closeDrawer(GravityCompat.START)
		setPage(when (item.itemId) {
			R.id.btnContracts -> ContractList()
			R.id.btnNewsbox -> Newsbox()
			R.id.btnPhones -> Phones()
			R.id.btnTools -> Tools()
			R.id.btnWorkTime -> WorkTime()
			else -> throw IllegalStateException()
		})

		return true
	}

	/**
	 * Shows page as the content, optionally swapping stored fragment state; default saveStates is
	 * false.
	 */
	fun setPage(page: BaseFragment<*>, saveStates: Boolean = false) {

		currPage?.identifiers?.apply {
			// The new page gets a copy of the outgoing page's identifiers as its referrer.
			page.referrerIdent = arrayOf(*this)
		}

		if (saveStates) {
			// throw out old ones first.
			pageStore.values.removeAll { System.currentTimeMillis() - it.timestamp > Constants.FRAGMENT_SAVE_TIMEOUT }

			// Restored state must be set before the commit below, because a fragment that is
			// already added rejects setInitialSavedState.
			page.hash?.let { hash ->
				pageStore[hash]?.apply {
					page.setInitialSavedState(el)
				}
			}

			// keep the outgoing page's state while it is still attached
			val currentFragment = currPage
			val currentFragmentHash = currentFragment?.hash
			// saveFragmentInstanceState only works for a fragment still added to this manager.
			if (currentFragment != null && currentFragmentHash != null && currentFragment.isAdded) {
				supportFragmentManager.saveFragmentInstanceState(currentFragment)?.apply {
					pageStore[currentFragmentHash] = Timestamped(this)
				}
			}
		}

		supportFragmentManager.beginTransaction().apply {
			replace(R.id.content, page)
			// commitNow attaches the page synchronously, so title and menu are updated for a
			// fragment that is already in place.
			commitNow()
		}

		page.title?.apply {
			binding.toolbarTitle.text = this
		}

		// Checks the new page's drawer item, or unchecks the old page's item when the new page has
		// none.
		page.menuId?.let { menuId ->
			binding.navView.apply {
				setCheckedItem(menuId)
				menu.findItem(menuId).isChecked = true
			}
		} ?: run {
			currPage?.menuId?.apply {
				binding.navView.menu.findItem(this)?.isChecked = false
			}
		}

		// Assigned last so the steps above still see the outgoing page.
		currPage = page
	}

	override fun onBackPressed() {
		// Back goes to the current page's parent if it has one; super is not called, so back never
		// closes the activity here.
		currPage?.apply {
			parent?.apply(::setPage)
		}
	}

}
