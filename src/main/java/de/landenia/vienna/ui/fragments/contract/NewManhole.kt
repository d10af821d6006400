/*
 * A form for recording a new manhole under one contract, with a photo, a location-derived address,
 * a method, a job and optional plan measurements. onCreate restores the photo data, and
 * onViewCreated wires the spinners, photo dialog and buttons before init() resets every field and
 * starts a location lookup. updateLocation gets a fix, reverse-geocodes it and fills street and
 * district when a result arrives. commit validates the address, builds a Manhole from the fields
 * plus picdata, stores it in the contract and posts an event, then calls init() again for the next
 * entry. picdata is the state shared between the photo dialog, commit and instance-state saving.
 */
package de.landenia.vienna.ui.fragments.contract

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import de.landenia.vienna.NewManholeEvent
import de.landenia.vienna.R
import de.landenia.vienna.Selectors
import de.landenia.vienna.databinding.FContractNewmanholeBinding
import de.landenia.vienna.ext.ViennaLocation
import de.landenia.vienna.network.DataSyncer
import de.landenia.vienna.storage.Contract
import de.landenia.vienna.storage.Manhole
import de.landenia.vienna.util.Utils
import de.landenia.vienna.util.arch.BaseFragment
import de.landenia.vienna.util.arch.PictureDialog
import de.landenia.vienna.util.arch.addCustomItemListener
import de.landenia.vienna.util.arch.init
import de.landenia.vienna.util.arch.setVisible
import de.landenia.vienna.util.io.ImageFile
import java.io.IOException
import java.io.Serializable
import java.util.Locale
import splitties.init.appCtx
import splitties.toast.createToast
import splitties.views.material.getString
import splitties.views.material.setText

class NewManhole() : BaseFragment<FContractNewmanholeBinding>() {
    override val layout: (LayoutInflater, ViewGroup?, Boolean) -> FContractNewmanholeBinding = FContractNewmanholeBinding::inflate
    override val title: String? = null
    override val menuId: Int? = null
    override val parent: BaseFragment<*>? = null

    var contract: Contract by args { Contract.NONE }

    constructor(contract: Contract) : this() {
        this.contract = contract
    }

    override val identifiers get() = arrayOf<Any>(contract)

    /**
     * Only counts for refresh when the form is scrolled fully to the top.
     */
    override fun scrollCountsForRefresh() = binding.scrollView.scrollY == 0

    /**
     * image data.
     *
     * @param datum       date (millis)
     * @param save        image file
     * @param lat         latitude
     * @param lng         longitude
     */
    data class ImageData(val datum: Long = 0, val save: ImageFile? = null, val lat: Double = 0.0, val lng: Double = 0.0)
            : Serializable

    /**
     * Set in onCreate before any view callback reads it; a default ImageData means no photo yet,
     * with null file, time 0 and coordinates 0.0.
     */
    lateinit var picdata: ImageData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        picdata = if (savedInstanceState == null) {
            ImageData()
        } else {
            // Reads back the value written under the same key in onSaveInstanceState, so a photo
            // taken before recreation is kept.
            savedInstanceState.getSerializable("picdata") as ImageData
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (contract.newManholeInfo.isEmpty()) {
            binding.info.visibility = View.GONE
        } else {
            binding.info.text = contract.newManholeInfo
        }

        // A leading null entry makes position 0 mean "no method", which is what init() selects
        // with setSelection(0).
        binding.method.init(null, listOf(null) + Selectors.Method.values, null)
        binding.method.addCustomItemListener<Selectors.Method?> {
            // Measurement fields are hidden only for VIENNABIT; null and every other method show
            // them.
            view.setMeasuresVisible(it != Selectors.Method.VIENNABIT)
        }

        binding.job.init(null, Selectors.jobs, "")

        binding.image.setOnClickListener {
            object : PictureDialog(this@NewManhole) {
                override fun onFinished(loc: Location?, file: ImageFile, time: Long) {
                    // Without a location fix the photo keeps lat and lng at 0.0, and commit stores
                    // those zeros on the manhole.
                    picdata = if (loc == null) {
                        ImageData(time, file)
                    } else {
                        ImageData(time, file, loc.latitude, loc.longitude)
                    }

                    val photo = file.drawable()

                    Utils.runOnMain {
                        // Scales the photo to the view width, e.g. view 1080 px and photo
                        // 4000x3000 gives ratio 0.27 and bounds 1080x810.
                        val ratio: Double = binding.image.measuredWidth.toDouble() / photo.intrinsicWidth

                        photo.setBounds(0, 0, (photo.intrinsicWidth * ratio).toInt(), (photo.intrinsicHeight * ratio).toInt())
                        binding.image.setImageDrawable(photo)
                    }
                }
            }
        }

        binding.btncommit.setOnClickListener {
            commit()
        }

        binding.btnRefresh.setOnClickListener {
            updateLocation()
        }

        init()
    }

    private fun commit() {
        DataSyncer.cancel()

        // Street and district are the only required fields; blank input shows a toast and leaves
        // the form unchanged.
        if (binding.street.getString().isBlank() || binding.district.getString().isBlank()) {
            createToast(context ?: appCtx, R.string.newManholeEmptyLocation, Toast.LENGTH_SHORT).show()
        } else {
            // The id is the negated commit time in millis, e.g. 1700000000000 becomes
            // -1700000000000, and it is also the key in contract.manholes.
            val id = -System.currentTimeMillis()
            val manhole = Manhole(
                    contract, Int.MAX_VALUE,
                    id,
                    contract.id,
                    binding.street.getString(),
                    binding.district.getString(),
                    lat = picdata.lat,
                    lng = picdata.lng,
                    method = binding.method.selectedItem as Selectors.Method?,
                    comment = binding.comment.getString(),
                    job = binding.job.selectedItem as String,
                    img1 = picdata.save,
                    img1Date = picdata.datum
            )
            // Measurements are read only when they were visible, matching the listener on the
            // method spinner; empty or non-numeric text becomes 0.
            if (binding.method.selectedItem != Selectors.Method.VIENNABIT) {
                manhole.measurePlanX = binding.measureX.getString().toIntOrNull() ?: 0
                manhole.measurePlanY = binding.measureY.getString().toIntOrNull() ?: 0
                manhole.measurePlanD = binding.measureD.getString().toIntOrNull() ?: 0
            }
            contract.manholes[manhole.id] = manhole
            createToast(context ?: appCtx, R.string.newManholeSuccess, Toast.LENGTH_SHORT).show()
            NewManholeEvent(manhole).post()

            // Clears the form and the photo data for the next entry.
            picdata = ImageData()
            init()
        }
    }

    private fun init() {
        binding.street.setText("")
        // The district is prefilled from the contract's zip code and client, and updateLocation
        // may overwrite it once a geocoding result arrives.
        binding.district.setText(appCtx.resources.getString(R.string.newManholeDistrictInit, contract.zipCode, contract.client))
        updateLocation()
        binding.comment.setText("")
        binding.method.setSelection(0)
        binding.job.setSelection(0)
        binding.image.setImageResource(R.drawable.addphoto)
        binding.measureX.setText("")
        binding.measureY.setText("")
        binding.measureD.setText("")
    }

    private fun updateLocation() {
        // A null fix returns early, so street and district keep whatever they held.
        ViennaLocation.getLocation(requireActivity()) { loc: Location? ->
            if (loc == null) {
                return@getLocation
            }

            // The first block does the geocoder lookup and returns a street/district pair, and the
            // second block applies that pair to the views.
            Utils.runLater("NewManhole_geoPoller", {
                val addresses = try {
                    val geocoder = Geocoder(appCtx, Locale.getDefault())
                    // Asks for at most one address; a null result or an IOException both become an
                    // empty list, so both values end up null.
                    geocoder.getFromLocation(loc.latitude, loc.longitude, 1) ?: listOf()
                } catch (e: IOException) {
                    listOf<Address>()
                }
                if (addresses.isEmpty()) {
                    null to null
                } else {
                    addresses[0].getStreet() to addresses[0].getDistrict()
                }
            }, { (street, district) ->
                try {
                    // Only non-null values are written, so a partial result leaves the other field
                    // as it was.
                    if (street != null) {
                        binding.street.setText(street)
                    }
                    if (district != null) {
                        binding.district.setText(district)
                    }
                } catch (e: IllegalStateException) {
                    // view already gone when the lookup finished
                } catch (e: NullPointerException) {
                    // view already gone when the lookup finished
                }
            })
        }
    }

    private fun Address.getStreet(): String? {
        // With both parts null the text is a single space, which is blank and so gives null; with
        // only the thoroughfare set, e.g. "Main St", the result keeps a trailing space.
        val txt = "${thoroughfare ?: ""} ${subThoroughfare ?: ""}"
        return if (txt.isBlank()) null else txt
    }

    private fun Address.getDistrict(): String? {
        // Same rule as getStreet, e.g. postal code "1010" with a null locality gives "1010 " with
        // a trailing space.
        val txt = "${postalCode ?: ""} ${locality ?: ""}"
        return if (txt.isBlank()) null else txt
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only picdata is saved here; the form fields themselves are not put into this bundle.
        outState.putSerializable("picdata", picdata)
    }

    /**
     * Switches all three measurement fields together so they always share one visibility.
     */
    private fun View.setMeasuresVisible(visible: Boolean) {
        binding.measureX.setVisible(visible)
        binding.measureY.setVisible(visible)
        binding.measureD.setVisible(visible)
    }
}
