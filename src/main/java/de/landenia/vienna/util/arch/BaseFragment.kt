package de.landenia.vienna.util.arch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import de.landenia.vienna.UserUpdatedEvent
import de.landenia.vienna.storage.User
import de.landenia.vienna.ui.activities.Main
import de.landenia.vienna.util.collections.Store
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A page of [Main]. Its view is inflated through [layout] (pages without one build their view in
 * onCreateView), its arguments live in [args], and it is registered with the EventBus while
 * started.
 */
abstract class BaseFragment<B : ViewBinding> : Fragment() {
    open val layout: ((LayoutInflater, ViewGroup?, Boolean) -> B)? = null
    private var _binding: B? = null
    /**
     * Throws a NullPointerException before onCreateView, after onDestroyView, and on pages whose
     * layout is null.
     */
    val binding: B get() = _binding!!

    abstract val title: String?
    abstract val menuId: Int?
    /** The page that back leads to; null keeps the current page. */
    abstract val parent: BaseFragment<*>?
    /** What this page shows; the next page gets it as [referrerIdent]. */
    open val identifiers: Array<out Any?> get() = arrayOf()
    /** Key of the page's saved state in Main's page store; null stores nothing. */
    open val hash: Int? get() = 31 * javaClass.name.hashCode() + identifiers.contentHashCode()
    /** The identifiers of the page that led here. */
    var referrerIdent: Array<Any?> = arrayOf()

    val main: Main? get() = activity as? Main
    /**
     * An empty Bundle is stored as the arguments on first access, so later writes are kept with
     * the fragment.
     */
    val args = Store { arguments ?: Bundle().also { arguments = it } }

    open fun scrollCountsForRefresh(): Boolean = true

    /** Called with the current user once the view is ready, and again whenever the user is updated. */
    open fun updateUser(user: User) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layout?.invoke(inflater, container, false)?.also { _binding = it }?.root

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after the views have restored their state, so values set by updateUser are not
        // overwritten by it.
        updateUser(User.currentUser)
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so user updates posted while stopped are not delivered to
        // this page.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding with the view, so binding throws from here until the next
        // onCreateView.
        _binding = null
    }

    /**
     * Delivered on the main thread, because updateUser may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserUpdated(event: UserUpdatedEvent) = updateUser(User.currentUser)
}
