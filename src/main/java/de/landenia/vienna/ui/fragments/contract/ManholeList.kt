/*
 * Shows one contract's manholes as a scrolling list in which rows are grouped under district
 * headers. composeListData flattens the contract's manholes into a shared mixed list of Manhole
 * and String entries, and the adapter picks a row layout by element type. The RecyclerView must
 * exist and be given its adapter in onViewCreated before composeListData runs, because
 * composeListData tells the adapter that the data changed. A NewManholeEvent rebuilds the list.
 * Tapping a manhole row opens its ManholeView.
 */
package de.landenia.vienna.ui.fragments.contract

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import de.landenia.vienna.NewManholeEvent
import de.landenia.vienna.R
import de.landenia.vienna.Selectors
import de.landenia.vienna.Selectors.Measure.RECT
import de.landenia.vienna.Selectors.Measure.ROUND
import de.landenia.vienna.databinding.FManholeListEntryBinding
import de.landenia.vienna.storage.Contract
import de.landenia.vienna.storage.Manhole
import de.landenia.vienna.storage.done
import de.landenia.vienna.storage.measurePlan
import de.landenia.vienna.storage.skipped
import de.landenia.vienna.ui.fragments.contract.manhole.ManholeView
import de.landenia.vienna.util.arch.BaseFragment
import de.landenia.vienna.util.arch.ViewHolder
import de.landenia.vienna.util.arch.backgroundResource
import de.landenia.vienna.util.arch.colorize
import de.landenia.vienna.util.arch.init
import de.landenia.vienna.util.standard.asHtml
import org.greenrobot.eventbus.Subscribe
import splitties.resources.appStr
import splitties.resources.drawable
import splitties.resources.styledColor

class ManholeList() : BaseFragment<ViewBinding>() {

    override val title: String? = null
    override val menuId: Int? = null
    override val parent: BaseFragment<*>? get() = null

    override fun scrollCountsForRefresh(): Boolean = true


    /**
     * Read and written through the args delegate and defaults to Contract.NONE; the secondary
     * constructor assigns it after the no-argument constructor has run.
     */
    private var contract by args { Contract.NONE }

    /**
     * The adapter receives this same list instance, so composeListData changes it in place instead
     * of replacing it.
     */
    private val data = mutableListOf<Any>()

    /**
     * Includes the contract, so the fragment is identified by which contract it shows.
     */
    override val identifiers get() = arrayOf<Any>(contract)

    constructor(contract: Contract) : this() {
        this.contract = contract
    }

    private lateinit var list: RecyclerView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RecyclerView(requireContext()).apply {
            id = R.id.manhole_list_list
        }.also { list = it }
    }

    /** manholes sorted by index, with a district header whenever the district changes */
    private fun composeListData() {
        data.apply {
            clear()
            var district = ""
            // distinct drops a manhole stored under more than one key. A header is added only when
            // the district differs from the previous row, so districts A, A, B give "A", m1, m2,
            // "B", m3, and a district that comes back after another one gets a second header.
            addAll(contract.manholes.values
                    .distinct()
                    .sortedBy { it.manholeIndex }
                    .flatMap {
                        if (it.district == district) {
                            listOf(it)
                        } else {
                            district = it.district
                            listOf(district, it)
                        }
                    }
            )
        }
        // Rows may have been added or removed, so the whole list is reported as changed.
        list.adapter!!.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Manholes use the entry layout and Strings use the header layout; any other element type
        // throws.
        list.init(
                data = data,
                getLayout = {
                    when (it) {
                        is Manhole -> R.layout.f_manhole_list_entry
                        is String -> R.layout.f_manhole_list_header
                        else -> throw IllegalArgumentException("ManholeList has invalid element $it")
                    }
                },
                vhConstr = { ManholeListEntry(it) }
        )

        // Runs after init, because it needs the adapter that init attaches.
        composeListData()

        // Scrolls only on first creation, to the position of the first Manhole among the referrer
        // identifiers, found by equality in data.
        if (savedInstanceState == null) {
            referrerIdent.firstOrNull { it is Manhole }?.let { list.scrollToPosition(data.indexOf(it)) }
        }
    }

    @Subscribe
    fun onNewManhole(event: NewManholeEvent) {
        composeListData()
    }


    inner class ManholeListEntry(v: View) : ViewHolder<Any>(v) {

        /**
         * Dispatches on the element type; other types leave the row untouched.
         */
        override fun View.bind(el: Any) = when (el) {
            is Manhole -> bind(el)
            is String -> bind(el)
            else -> {
            }
        }

        private fun View.bind(el: Manhole) {
            FManholeListEntryBinding.bind(this).apply {

                // Skipped takes precedence over done; otherwise the background is cleared so a
                // recycled row keeps no old colour.
                when {
                    el.skipped -> this@bind.setBackgroundColor(context.styledColor(R.attr.cSkipped))
                    el.done -> this@bind.setBackgroundColor(context.styledColor(R.attr.cDone))
                    else -> this@bind.backgroundResource = 0
                }

                location.text = appStr(R.string.manholeListLocation, el.composeIndex(), el.composeStreet(), el.comment).asHtml()
                // The actual method wins over the planned one; with neither, the location text is
                // black and the method/measure text is empty.
                val method = el.method ?: el.methodPlan
                location.setTextColor(method?.color ?: Color.BLACK)

                // Shows job, or the bold planned job when job is empty; commentFm goes on a new
                // line only when it isn't blank.
                info.text = appStr(R.string.manholeListInfo,
                        el.job
                                .takeIf { it.isNotEmpty() }
                                ?: "<b>${el.jobPlan}</b>",
                        el.coverOrigin,
                        if (!el.commentFm.isBlank()) "<br/>${el.commentFm}" else ""
                ).asHtml()

                // INVISIBLE keeps each image's slot, so the row layout doesn't shift.
                image1.setImgVisible(el.img1 != null)
                image2.setImgVisible(el.img2 != null)
                image3.setImgVisible(el.img3 != null)
                // Only the first image is used as background, and only if its file still exists;
                // otherwise a recycled row's old image is cleared.
                el.img1?.takeIf { it.exists }?.also {
                    imageBack.setImageURI(it.uri)
                } ?: imageBack.setImageDrawable(null)

                ring1.text = Selectors.rings[el.ring1]
                ring2.text = Selectors.rings[el.ring2]
                antiCl.text = if (el.antiClatterRing) "AntKl" else ""
                // Lift is shown only when it is non-zero, and grout when either of its two values
                // is non-zero.
                liftMin.text = if (el.liftMin != 0) appStr(R.string.manholeListLiftMin, el.liftMin.toString()) else ""
                grout.text = if (el.groutCm != 0 || el.groutKg != 0) appStr(R.string.manholeListGrout, el.groutCm.toString(), el.groutKg.toString()) else ""

                methodMeasure.setTextColor(method?.color ?: Color.GRAY)
                // VIENNABIT shows viennabitCm. Other methods show a size, for example ROUND with
                // measureD 60 gives "Ø60" and RECT 40 by 60 gives "40x60".
                methodMeasure.text = when (method) {
                    Selectors.Method.VIENNABIT -> appStr(R.string.manholeListMethodMeasure, el.viennabitCm.toString())
                    null -> ""
                    else ->  appStr(R.string.manholeListMethodMeasure, when (el.measure) {
                        // measured dimensions if present, otherwise the planned ones, otherwise ""
                        ROUND -> "Ø${el.measureD}"
                        RECT -> "${el.measureX}x${el.measureY}"
                        else -> when (el.measurePlan) {
                            ROUND -> "Ø${el.measurePlanD}"
                            RECT -> "${el.measurePlanX}x${el.measurePlanY}"
                            else -> ""
                        }
                    })
                }
                // With no planned method the frame is removed, so a recycled row keeps no old frame.
                methodMeasure.background = el.methodPlan?.let {
                    context.drawable(R.drawable.frame)!!.apply {
                        colorFilter = it.color.colorize()
                    }
                }

                // Opens the detail page for this manhole through main, and does nothing when main
                // is null.
                this@bind.setOnClickListener { main?.setPage(ManholeView(el)) }
            }
        }

        private fun ImageView.setImgVisible(b: Boolean) {
            visibility = if (b) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Header rows only set their text, and only when the view is a TextView.
         */
        private fun View.bind(el: String) {
            when (this) {
                is TextView -> text = el
            }
        }
    }
}
