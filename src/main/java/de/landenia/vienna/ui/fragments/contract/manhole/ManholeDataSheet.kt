package de.landenia.vienna.ui.fragments.contract.manhole

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import de.landenia.vienna.R
import de.landenia.vienna.Selectors
import de.landenia.vienna.Selectors.Measure
import de.landenia.vienna.databinding.FManholeDatasheetBinding
import de.landenia.vienna.storage.Manhole
import de.landenia.vienna.storage.done
import de.landenia.vienna.storage.measurePlan
import de.landenia.vienna.storage.skipped
import de.landenia.vienna.util.arch.BaseFragment
import de.landenia.vienna.util.arch.addCustomItemListener
import de.landenia.vienna.util.arch.init
import de.landenia.vienna.util.arch.setVisible
import kotlin.reflect.KMutableProperty1
import splitties.resources.appStr

/**
 * The data sheet inside [ManholeView]. Every edit goes straight into the manhole of the current
 * user's contract (the argument resolves to that very object), so Main's save and the next sync's
 * diff pick it up without any commit step.
 */
class ManholeDataSheet() : BaseFragment<FManholeDatasheetBinding>() {
    /**
     * The framework recreates fragments through the empty constructor, so the manhole goes into
     * args, not a plain field, and survives that.
     */
    constructor(manhole: Manhole) : this() {
        this.manhole = manhole
    }

    // Read through the arguments on each access, so edits after a sync reach the fresh object.
    private var manhole: Manhole by args { Manhole.NONE }
    override val layout: (LayoutInflater, ViewGroup?, Boolean) -> FManholeDatasheetBinding = FManholeDatasheetBinding::inflate
    // A child page of ManholeView: no title, menu or back target of its own.
    override val title: String? = null
    override val menuId: Int? = null
    override val parent: BaseFragment<*>? = null

    /** Full names are the choices; the empty one reads as the empty-value text. */
    private val fullName: (String) -> String = { it.ifEmpty { appStr(R.string.emptyVal) } }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?): Unit = with(binding) {
        catGeneral.root.setText(R.string.manholeDataGeneral)
        catResources.root.setText(R.string.manholeDataResources)
        catSupervision.root.setText(R.string.manholeDataSupervision)

        // The office comment is only shown. Only commentFm is written back.
        comment.text = manhole.comment
        // Set before the listener is added, so filling the field does not write the same value
        // back.
        commentFm.setText(manhole.commentFm)
        commentFm.onEdited { manhole.commentFm = it }

        // The leading null entry lets the crew leave the method unset, with the planned method
        // supplied as plan.
        method.bindTo(Manhole::method, listOf<Selectors.Method?>(null) + Selectors.Method.values, { manhole.methodPlan })
        // Chained after init's setter, so manhole.method is already updated here.
        method.addCustomItemListener<Selectors.Method?> { showMeasures() }
        // No plan and no converter: the cm values are shown as the choices themselves.
        viennabitCm.bindTo(Manhole::viennabitCm, Selectors.viennabitCms)

        // Without a recorded shape the planned one is only shown; checking before the listener is
        // added keeps it out of the manhole.
        when (manhole.measure ?: manhole.measurePlan) {
            Measure.RECT -> methodMeasure.check(R.id.measureRect)
            Measure.ROUND -> methodMeasure.check(R.id.measureRound)
            null -> methodMeasure.clearChecked()
        }
        // The group dispatches the newly checked button last, so checkedButtonId is final by then;
        // unchecking the only button clears the shape.
        methodMeasure.addOnButtonCheckedListener { _, _, _ ->
            manhole.measure = shownShape()
            showMeasures()
        }
        // Each dimension gets its own planned value as hint; which of them is visible is decided
        // by showMeasures.
        measureX.bindMeasure(Manhole::measureX, manhole.measurePlanX)
        measureY.bindMeasure(Manhole::measureY, manhole.measurePlanY)
        measureD.bindMeasure(Manhole::measureD, manhole.measurePlanD)
        // Sets the initial visibility from the stored or planned method and shape before any user
        // input.
        showMeasures()

        job.bindTo(Manhole::job, Selectors.jobs, { manhole.jobPlan })
        compOrigin.bindTo(Manhole::coverOrigin, Selectors.componentOrigins.keys.toList(), converter = fullName)
        ring1.bindTo(Manhole::ring1, Selectors.rings.keys.toList(), converter = fullName)
        ring1Origin.bindTo(Manhole::ring1Origin, Selectors.componentOrigins.keys.toList(), converter = fullName)
        ring2.bindTo(Manhole::ring2, Selectors.rings.keys.toList(), converter = fullName)
        ring2Origin.bindTo(Manhole::ring2Origin, Selectors.componentOrigins.keys.toList(), converter = fullName)
        ring3.bindTo(Manhole::ring3, Selectors.rings.keys.toList(), converter = fullName)
        ring3Origin.bindTo(Manhole::ring3Origin, Selectors.componentOrigins.keys.toList(), converter = fullName)
        liftMin.bindTo(Manhole::liftMin, Selectors.liftMins)
        groutCm.bindTo(Manhole::groutCm, Selectors.groutCms)
        groutKg.bindTo(Manhole::groutKg, Selectors.groutKgs)

        // Set before the listeners, so opening the sheet never touches the timestamps.
        manholeDone.isChecked = manhole.done
        manholeDone.setOnCheckedChangeListener { _, checked -> manhole.done = checked }
        manholeSkipped.isChecked = manhole.skipped
        manholeSkipped.setOnCheckedChangeListener { _, checked -> manhole.skipped = checked }
    }

    /**
     * Lets the spinner choose [field]. A current value missing from [choices] (an older selector
     * list, or selectors not loaded yet) is appended, since init rejects it otherwise.
     */
    private fun <T> Spinner.bindTo(field: KMutableProperty1<Manhole, T>, choices: List<T>,
                                   plan: (() -> T)? = null, converter: ((T) -> String)? = null) {
        val current = field.get(manhole)
        // For example, choices [A, B] with a stored C gives [A, B, C]. A stored value already
        // listed leaves the list as it is.
        val all = if (current in choices) choices else choices + current
        if (converter == null) init({ field.set(manhole, it) }, all, current, plan)
        else init({ field.set(manhole, it) }, all, current, plan, converter)
    }

    /** Shows the recorded value, with the planned one as hint; empty or invalid input stores 0. */
    private fun EditText.bindMeasure(field: KMutableProperty1<Manhole, Int>, plan: Int) {
        // 0 stands for "not measured", so 0 shows an empty field and 120 shows "120".
        setText(field.get(manhole).takeIf { it != 0 }?.toString() ?: "")
        // A planned value of 0 gives no hint at all.
        hint = plan.takeIf { it != 0 }?.toString()
        onEdited {
            // Empty text, "12a" and numbers beyond the Int range all give null from toIntOrNull
            // and are stored as 0.
            field.set(manhole, it.toIntOrNull() ?: 0)
            // A dimension means nothing without its shape, so the one on screen (maybe only the
            // planned one) is recorded once the crew enters a value.
            if (manhole.measure == null) manhole.measure = shownShape()
        }
    }

    /**
     * When no button is checked, the id matches neither branch, so the result is null.
     */
    private fun shownShape(): Measure? = when (binding.methodMeasure.checkedButtonId) {
        R.id.measureRect -> Measure.RECT
        R.id.measureRound -> Measure.ROUND
        else -> null
    }

    /**
     * VIENNAbit is measured in cm of height instead of a cut shape. Without a chosen method the
     * planned one decides, as in ManholeList.
     */
    private fun showMeasures() = with(binding) {
        // For example, method null with methodPlan VIENNABIT hides the shape buttons and shows the
        // cm field.
        val viennabit = (manhole.method ?: manhole.methodPlan) == Selectors.Method.VIENNABIT
        val shape = if (viennabit) null else shownShape()
        listOf(methodMeasure, methodMeasureTitle).forEach { it.setVisible(!viennabit) }
        // lblX stands between the two fields, so it shows only for a rectangle.
        listOf(measureX, lblX, measureY).forEach { it.setVisible(shape == Measure.RECT) }
        listOf(measureD, lblCm).forEach { it.setVisible(shape == Measure.ROUND) }
        listOf(viennabitCm, viennabitCmTitle).forEach { it.setVisible(viennabit) }
    }

    /** The project has no core-ktx, so this stands in for its doAfterTextChanged. */
    private inline fun EditText.onEdited(crossinline action: (String) -> Unit) =
        addTextChangedListener(object : TextWatcher {
            // A null Editable is passed on as an empty string, never as null.
            override fun afterTextChanged(s: Editable?) = action(s?.toString() ?: "")
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
}
