package de.landenia.vienna.util.arch

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import de.landenia.vienna.R
import splitties.init.appCtx
import splitties.resources.styledColor

/**
 * Sets the values of a spinner.
 * @param setter the setter for the chosen value
 * @param choices all values that can be chosen
 * @param initial the initial selected value
 * @param plan a function that gives a planned value, which is highlighted in the dropdown
 * @param converter a function that maps values to texts
 */
@Suppress("DEPRECATION")
fun <T> Spinner.init(setter: ((value: T) -> Unit)?,
                     choices: List<T>,
                     initial: T = choices.first(),
                     plan: (() -> T)? = null,
                     converter: (value: T) -> String = { it?.toString()?.takeIf { it.isNotEmpty() } ?: appCtx.resources.getString(R.string.emptyVal) }
) {
    // Check for initial usefulness
    if (!choices.contains(initial)) {
        throw IllegalArgumentException("initial value ($initial) is not in choices ($choices)")
    }

    // Resource id 0 is never inflated, because both view methods below inflate their own layouts.
    adapter = object : ArrayAdapter<T>(context, 0, choices) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(android.R.layout.simple_list_item_1, parent, false)
            (view as TextView).apply {
                text = converter(choices[position])
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.WHITE)
                // Currently selected color
                if (position == selectedItemPosition) {
                    setBackgroundColor(Color.LTGRAY)
                }
                // Planned color
                if (plan != null && choices[position] == plan.invoke()) {
                    setTextColor(this@init.styledColor(R.attr.colorPrimary))
                }
            }
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.z_spinner_layout, parent, false)
            (view as TextView).apply {
                text = converter(choices[position])
            }
            return view
        }
    }

    // The index is always at least 0, since the check above throws when the initial value is
    // missing.
    val initialIndex = choices.indexOf(initial)
    if (initialIndex >= 0) {
        setSelection(initialIndex)
    }
    // Registered after setSelection, but the spinner still reports the initial selection at layout
    // time. The setter then receives the initial value once.
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // This replaces any earlier listener. Call addCustomItemListener afterwards, since it
            // chains onto whatever listener is set at that moment.
            setter?.invoke(choices[position])
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    gravity = Gravity.END
}

/**
 * Allows you to set a listener for a spinner, without forcing you to think about nulls.
 */
inline fun <reified T> Spinner.addCustomItemListener(crossinline listener: (value: T) -> Unit) {
    // The previous listener runs first, so the setter from init still fires.
    val oldListener = onItemSelectedListener // chain listener
    onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) { oldListener?.onNothingSelected(parent) }
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // apply chained listener
            oldListener?.onItemSelected(parent, view, position, id)

            // The selected item has to be of the registered type
            if (selectedItem !is T) {
                // Thrown when the selected item is not a T, including a null item. The message
                // names the spinner's resource id, so the spinner needs an id set.
                throw IllegalArgumentException("CustomItemListener of Spinner ${appCtx.resources.getResourceName(this@addCustomItemListener.id)} registered for ${T::class.java.name}, but was ${selectedItem?.javaClass?.name ?: "null"}")
            }
            listener(selectedItem as T)
        }
    }
}
