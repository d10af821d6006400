/*
 * Sets up a RecyclerView as a list with vertical dividers and an adapter built from lambdas or
 * from a list. Every overload ends in the first init0, which does the layout and divider setup and
 * then sets the adapter. The list-based overloads bind the item at each position through
 * ViewHolder.bind.
 */
package de.landenia.vienna.util.arch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.init0(adapter: RecyclerView.Adapter<*>) {
    // A layout manager that is already set, such as one from XML, is kept; a LinearLayoutManager
    // is added only when none exists.
    if (layoutManager == null) {
        layoutManager = LinearLayoutManager(context)
    }
    addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

    setAdapter(adapter)
}

fun <T, VH : ViewHolder<T>> RecyclerView.init0(
        bindVH: (holder: VH, position: Int) -> Unit,
        getCount: () -> Int,
        createVH: (parent: ViewGroup, viewType: Int) -> VH
) = init0(object : RecyclerView.Adapter<VH>() {
    override fun onBindViewHolder(holder: VH, position: Int) = bindVH(holder, position)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = createVH(parent, viewType)
    override fun getItemCount(): Int = getCount()
})

/**
 * The list is read live on each count and bind, so its current size and contents are used.
 */
fun <T, VH : ViewHolder<T>> RecyclerView.init0(data: List<T>, vhConstr: (parent: ViewGroup) -> VH)
        = init0({ holder, pos -> holder.bind(data[pos]) }, { data.size }, { parent, _ -> vhConstr(parent) })

fun <T, VH : ViewHolder<T>> RecyclerView.init(data: List<T>, vhConstr: (context: Context) -> VH)
        = init0(data) { vhConstr(it.context) }

fun <T, VH : ViewHolder<T>> RecyclerView.init(data: List<T>, layout: Int, vhConstr: (view: View) -> VH)
        = init0(data) {
    // Inflating with attachToRoot false takes layout params from the parent but leaves attaching
    // to the RecyclerView.
    vhConstr((it.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(layout, it, false))
}

fun <T, VH : ViewHolder<T>> RecyclerView.init(data: List<T>, getLayout: (data: T) -> Int, vhConstr: (view: View) -> VH)
        = init0(object : RecyclerView.Adapter<VH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
            = vhConstr((parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(viewType, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(data[position])

    // The layout id doubles as the view type, so onCreateViewHolder inflates viewType directly and
    // each distinct layout gets its own holder pool.
    override fun getItemViewType(position: Int): Int = getLayout(data[position])
})
