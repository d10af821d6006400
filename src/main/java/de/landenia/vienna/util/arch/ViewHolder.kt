/*
 * Lets a subclass bind an item by writing a View extension that runs on itemView.
 */
package de.landenia.vienna.util.arch

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val ctx: Context = itemView.context
    fun bind(el: T) = itemView.bind(el)
    abstract fun View.bind(el: T)
}
