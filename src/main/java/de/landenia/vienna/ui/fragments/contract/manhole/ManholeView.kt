/*
 * Displays one manhole: its street and district text, a map link, an embedded data sheet fragment
 * and six photo slots. Each slot is tied to a pair of Manhole properties, an image and its date,
 * passed as property references. On the first layout pass the stored image is drawn scaled to the
 * slot's width. Tapping a slot opens a PictureDialog whose result writes the file, the date and
 * any location back into the manhole.
 */
package de.landenia.vienna.ui.fragments.contract.manhole

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import de.landenia.vienna.Constants
import de.landenia.vienna.R
import de.landenia.vienna.databinding.FManholeViewBinding
import de.landenia.vienna.storage.Manhole
import de.landenia.vienna.ui.fragments.contract.ContractView
import de.landenia.vienna.util.arch.BaseFragment
import de.landenia.vienna.util.arch.PictureDialog
import de.landenia.vienna.util.io.ImageFile
import de.landenia.vienna.util.open
import de.landenia.vienna.util.standard.asHtml
import kotlin.reflect.KMutableProperty1
import splitties.init.appCtx

class ManholeView() : BaseFragment<FManholeViewBinding>() {
    /**
     * When the platform recreates the fragment it uses the no-arg constructor, so the manhole is
     * then read back from the arguments set here.
     */
    constructor(manhole: Manhole) : this() {
        this.manhole = manhole
    }

    // stored in the fragment arguments, falls back to Manhole.NONE when missing
    private var manhole: Manhole by args { Manhole.NONE }
    override val menuId: Int? = null
    override val title: String
        get() = appCtx.resources.getString(R.string.manholeViewTitle, manhole.contract.client)
    override val parent: BaseFragment<*>
        get() = ContractView(manhole.contract)
    override val identifiers: Array<Any>
        get() = arrayOf(manhole)
    /**
     * A pull to refresh only counts while the scroll view sits at its top.
     */
    override fun scrollCountsForRefresh(): Boolean = binding.scrollView.scrollY == 0
    override val layout: (LayoutInflater, ViewGroup?, Boolean) -> FManholeViewBinding
        get() = FManholeViewBinding::inflate

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.street.setText(appCtx.resources.getString(R.string.manholeViewStreet, manhole.composeIndex(), manhole.composeStreet()).asHtml())
        binding.district.setText(appCtx.resources.getString(R.string.manholeViewDistrict, manhole.district))
        binding.maplink.setOnClickListener {
            (main ?: return@setOnClickListener).open(Uri.parse(Constants.geo(manhole.lat, manhole.lng, manhole.composeStreet(), manhole.district)))
        }
        // Using replace instead of add keeps a single data sheet in the container when the view is
        // created again.
        childFragmentManager.beginTransaction().replace(R.id.schacht_info_daten, ManholeDataSheet(manhole)).commit()
        initImage(binding.img1, Manhole::img1, Manhole::img1Date)
        initImage(binding.img2, Manhole::img2, Manhole::img2Date)
        initImage(binding.img3, Manhole::img3, Manhole::img3Date)
        initImage(binding.img4, Manhole::img4, Manhole::img4Date)
        initImage(binding.img5, Manhole::img5, Manhole::img5Date)
        initImage(binding.img6, Manhole::img6, Manhole::img6Date)
    }

    private fun initImage(view: TextView,
                          image: KMutableProperty1<Manhole, ImageFile?>,
                          imageDate: KMutableProperty1<Manhole, Long>) {
        // Scaling in setImage needs measuredWidth, which is still zero until layout, so drawing
        // waits for the first global layout. The listener then removes itself so it runs only
        // once.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // With no image set nothing is drawn. If a file is set but does not exist, the
                // download placeholder icon is shown instead.
                image(manhole)?.also { if (!view.setImage(it)) view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.downloadphoto, 0, 0) }
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        view.setOnClickListener { object : PictureDialog(this) {
            override fun onFinished(loc: Location?, file: ImageFile, calendarDate: Long) {
                // All six slots share imgLat and imgLng, so the most recent photo with a location
                // overwrites them.
                if (loc != null) {
                    manhole.imgLat = loc.latitude
                    manhole.imgLng = loc.longitude
                }
                image.set(manhole, file)
                imageDate.set(manhole, calendarDate)
                view.setImage(file)
            }
        }}
    }

    private fun TextView.setImage(file: ImageFile): Boolean {
        if (!file.exists) return false
        val d = file.drawable()
        // The image is scaled to the view width. For example, a 540 px wide view and a 1080×720
        // image give a scale of 0.5 and bounds of 540×360.
        val scale = measuredWidth.toFloat() / d.intrinsicWidth
        d.setBounds(0, 0, (d.intrinsicWidth * scale).toInt(), (d.intrinsicHeight * scale).toInt())
        setCompoundDrawables(null, d, null, null)
        // The long click is consumed even when main is null.
        setOnLongClickListener { (main ?: return@setOnLongClickListener true).open(file.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_DOCUMENT); true }
        return true
    }
}
