/*
 * Lists the phone entries from Selectors.phones, with one row per entry showing its name and
 * number. Tapping a row opens a tel URI built from that number through the hosting activity.
 */
package de.landenia.vienna.ui.fragments.menu

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.landenia.vienna.Constants
import de.landenia.vienna.R
import de.landenia.vienna.Selectors
import de.landenia.vienna.databinding.FPhonesBinding
import de.landenia.vienna.databinding.FPhonesEntryBinding
import de.landenia.vienna.util.open
import de.landenia.vienna.util.arch.BaseFragment
import de.landenia.vienna.util.arch.ViewHolder
import de.landenia.vienna.util.arch.init
import splitties.init.appCtx

class Phones : BaseFragment<FPhonesBinding>() {
    override val menuId = R.id.btnPhones
    override val title: String = appCtx.resources.getString(R.string.phonesTitle)
    /**
     * The getter builds a new ContractList on every read rather than keeping one instance.
     */
    override val parent: BaseFragment<*> get() = ContractList()
    override val layout: (LayoutInflater, ViewGroup?, Boolean) -> FPhonesBinding = FPhonesBinding::inflate


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.phones.init(Selectors.phones, R.layout.f_phones_entry) {
            TelefonbuchEntry(it)
        }
    }

    override fun scrollCountsForRefresh() = true

    class TelefonbuchEntry(v: View) : ViewHolder<Selectors.Phone>(v) {
        override fun View.bind(el: Selectors.Phone) {
            val b = FPhonesEntryBinding.bind(itemView)
            // The row's context is cast to Activity, so a row hosted outside an activity would
            // throw on tap. Constants.tel turns the number into the URI string that is parsed
            // here.
            itemView.setOnClickListener { (itemView.context as Activity).open(Uri.parse(Constants.tel(el.nummer))) }

            b.name.text = el.name
            b.number.text = el.nummer
        }
    }
}
