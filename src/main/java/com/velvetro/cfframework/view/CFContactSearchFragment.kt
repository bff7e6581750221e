/*
 * Builds a provider search form whose four selector rows (specialty, city, insurance, distance)
 * each open a dialog, while activity-scoped view models carry the chosen values back into the rows
 * through LiveData observers. The search button copies those selections and the typed name into
 * ContactViewModel and sets the page to 0. It then pushes the results view, asks ContactViewModel
 * to requery, and logs an analytics event describing the search. The favorites and main-menu
 * buttons only navigate. Every view model comes from the host activity, so onStart and onResume
 * reach the same instances that onCreateView observed.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import cyvotec.CFCityViewModel
import cyvotec.CFInsuranceViewModel
import cyvotec.ContactViewModel
import cyvotec.SpecialtyViewModel
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import com.velvetro.cfframework.view.dialog.InsuranceDialog
import com.velvetro.cfframework.view.dialog.SpecialtyDialog

/**
 * Open with protected view fields so a subclass can reach the same widgets after onCreateView has
 * filled them in.
 */
open class CFContactSearchFragment : BaseCcFragment() {

    companion object {
        const val TAG = "CFContactSearchFragment"
        const val VIEW_NAME = "CFContactSearch"
    }

    /**
     * Looked up before the host check, so this is the only field set when there is no host.
     */
    protected var parent: LinearLayout? = null

    protected var groupSpecialty: LinearLayout? = null
    protected var groupInsurance: LinearLayout? = null
    protected var groupLocation: LinearLayout? = null
    protected var groupCity: LinearLayout? = null
    protected var valueSpecialty: TextView? = null
    protected var valueInsurance: TextView? = null
    protected var valueLocation: TextView? = null
    protected var valueCity: TextView? = null
    protected var disclosureSpecialty: TextView? = null
    protected var disclosureInsurance: TextView? = null
    protected var disclosureLocation: TextView? = null
    protected var disclosureCity: TextView? = null

    protected var formNameEdit: EditText? = null

    protected var btnViewFavs: LinearLayout? = null
    protected var btnMainMenu: LinearLayout? = null
    protected var btnSearchGo: LinearLayout? = null

    protected var progressBarCity: ProgressBar? = null
    protected var progressBarInsurance: ProgressBar? = null
    protected var progressBarSpecialty: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val view = inflater.inflate(LayoutIds.fragment_contact_search, container, false)
        parent = view.findViewById(ResIds.parent)
        // With no host, the inflated layout is returned bare: it gets no title, icons, listeners
        // or observers, and every field except parent stays null.
        val host = ccHost ?: return view

        title = host.getString(StringIds.find_a_doctor)

        // Turning off state saving keeps Android from restoring the previously typed name when the
        // view is recreated.
        formNameEdit = view.findViewById<EditText>(ResIds.form_name_edit)?.apply {
            isSaveEnabled = false
        }

        groupSpecialty = view.findViewById(ResIds.group_specialty)
        groupInsurance = view.findViewById(ResIds.group_insurance)
        groupLocation = view.findViewById(ResIds.group_location)
        groupCity = view.findViewById(ResIds.group_city)

        valueSpecialty = view.findViewById(ResIds.value_specialty)
        valueInsurance = view.findViewById(ResIds.value_insurance)
        valueLocation = view.findViewById(ResIds.value_location)
        valueCity = view.findViewById(ResIds.value_city)

        disclosureSpecialty = view.findViewById(ResIds.disclosure_specialty)
        disclosureInsurance = view.findViewById(ResIds.disclosure_insurance)
        disclosureLocation = view.findViewById(ResIds.disclosure_location)
        disclosureCity = view.findViewById(ResIds.disclosure_city)

        // Each disclosure row gets the same icon font and arrow glyph; if iconTypefaces is null,
        // the default typeface is kept.
        disclosureSpecialty?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        disclosureSpecialty?.text = host.getIconGlyph(2000, "fa-angle-right")

        disclosureInsurance?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        disclosureInsurance?.text = host.getIconGlyph(2000, "fa-angle-right")

        disclosureLocation?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        disclosureLocation?.text = host.getIconGlyph(2000, "fa-angle-right")

        disclosureCity?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        disclosureCity?.text = host.getIconGlyph(2000, "fa-angle-right")

        // Scoped to the host activity, so every get call with this owner, including those in
        // onResume, returns the same instance for each view model class.
        val vmProvider = ViewModelProvider(host)
        val specialtyVM = vmProvider.get(SpecialtyViewModel::class.java)

        // The keyboard is hidden before the dialog opens, so it does not stay over the dialog.
        groupSpecialty?.setOnClickListener {
            host.hideKeyboard(host, formNameEdit)
            val dialog = SpecialtyDialog()
            dialog.show(host.supportFragmentManager, "SpecialtyDialog")
        }

        // Tied to viewLifecycleOwner, so the observer is dropped when the view is destroyed. It
        // looks up the TextView again rather than using valueSpecialty, and a blank code clears
        // the row.
        specialtyVM.specialtyLiveData.observe(viewLifecycleOwner) {
            if (!it.code.isBlank()) {
                view.findViewById<TextView>(ResIds.value_specialty).text = it.toString()
            } else {
                view.findViewById<TextView>(ResIds.value_specialty).text = ""
            }
        }

        groupCity?.setOnClickListener {
            host.hideKeyboard(host, formNameEdit)
            val dialog = CityDialog()
            dialog.show(host.supportFragmentManager, "CityDialog")
        }

        val cityVM = vmProvider.get(CFCityViewModel::class.java)

        // Unlike specialty, the blank test uses the whole value's toString, not a single field.
        cityVM.cityLiveData.observe(viewLifecycleOwner) {
            if (!it.toString().isBlank()) {
                view.findViewById<TextView>(ResIds.value_city).text = it.toString()
            } else {
                view.findViewById<TextView>(ResIds.value_city).text = ""
            }
        }

        groupInsurance?.setOnClickListener {
            host.hideKeyboard(host, formNameEdit)
            val dialog = InsuranceDialog()
            dialog.show(host.supportFragmentManager, "InsuranceDialog")
        }

        val insuranceVM = vmProvider.get(CFInsuranceViewModel::class.java)

        insuranceVM.insuranceLiveData.observe(viewLifecycleOwner) {
            if (!it.toString().isBlank()) {
                view.findViewById<TextView>(ResIds.value_insurance).text = it.toString()
            } else {
                view.findViewById<TextView>(ResIds.value_insurance).text = ""
            }
        }

        // The search button and the location observers below share this instance, which holds the
        // query fields.
        val contactVM = vmProvider.get(ContactViewModel::class.java)

        groupLocation?.setOnClickListener {
            host.hideKeyboard(host, formNameEdit)
            val dialog = DistanceDialog()
            dialog.show(host.supportFragmentManager, "DistanceDialog")
        }

        progressBarSpecialty = view.findViewById(ResIds.progress_bar_specialty)
        progressBarCity = view.findViewById(ResIds.progress_bar_city)

        btnSearchGo = view.findViewById(ResIds.btn_search_go)
        val searchIcon = view.findViewById<TextView>(ResIds.btn_search_go_icon)
        searchIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        searchIcon?.text = host.getIconGlyph(2000, "fa-search")
        // All query fields are written before navigating. For example, with no city or insurance
        // chosen, city becomes "" and insurance becomes null. Page 0 makes each new search start
        // from the first page.
        btnSearchGo?.setOnClickListener {
            contactVM.city.value = cityVM.cityLiveData.value?.name ?: ""
            contactVM.allSpecialty.value = specialtyVM.specialtyLiveData.value?.code ?: ""
            contactVM.search.value = formNameEdit?.text.toString()
            contactVM.insurance.value = insuranceVM.insuranceLiveData.value?.id
            contactVM.page.value = 0

            val av = ACShowViewAction(host)
            av.view = "CFContactResults"
            av.mode = "push"
            av.execute()
            // Called only after the results view has been pushed.
            contactVM.requery()

            // Parameter keys come from string resources, so the analytics names are defined
            // outside this code.
            val paramBundle = Bundle()
            paramBundle.putString(
                host.resources.getString(StringIds.analytics_param_specialty),
                contactVM.allSpecialty.value
            )
            paramBundle.putString(
                host.resources.getString(StringIds.analytics_param_name),
                contactVM.search.value
            )
            paramBundle.putString(
                host.resources.getString(StringIds.analytics_param_city),
                contactVM.city.value
            )
            // The zip code takes precedence. If the zip is blank but latitude and longitude are
            // both set, a fixed current-location label is logged instead. If all of these are
            // blank, no location parameter is added.
            if (!contactVM.zip.value.isNullOrBlank()) {
                paramBundle.putString(
                    host.resources.getString(StringIds.analytics_param_location),
                    contactVM.zip.value
                )
            } else if (!contactVM.latitude.value.isNullOrBlank() && !contactVM.longitude.value.isNullOrBlank()) {
                paramBundle.putString(
                    host.resources.getString(StringIds.analytics_param_location),
                    host.resources.getString(StringIds.analytics_value_current_location)
                )
            }
            val eventLabel = host.resources.getString(StringIds.analytics_event_search_providers)
            host.logAnalyticsEvent(eventLabel, paramBundle)
        }

        btnViewFavs = view.findViewById(ResIds.btn_view_favs)
        val favsIcon = view.findViewById<TextView>(ResIds.btn_view_favs_icon)
        favsIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        favsIcon?.text = host.getIconGlyph(2000, "fa-heart")
        // This event is logged with a null bundle, before the keyboard is hidden and the favorites
        // view is pushed.
        btnViewFavs?.setOnClickListener {
            val eventLabel = host.resources.getString(StringIds.analytics_event_view_favs)
            host.logAnalyticsEvent(eventLabel, null)
            host.hideKeyboard(host, formNameEdit)
            val av = ACShowViewAction(host)
            av.view = "CFFavorites"
            av.mode = "push"
            av.execute()
        }

        btnMainMenu = view.findViewById(ResIds.btn_main_menu)
        val menuIcon = view.findViewById<TextView>(ResIds.btn_main_menu_icon)
        menuIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        menuIcon?.text = host.getIconGlyph(2000, "fa-th")
        btnMainMenu?.setOnClickListener {
            host.hideKeyboard(host, formNameEdit)
            host.showLandingMenu()
        }

        // Both this observer and the zip observer write valueLocation, so whichever emits last
        // sets the text. A non-blank longitude shows the current-location string, and a blank one
        // clears it.
        contactVM.longitude.observe(viewLifecycleOwner) {
            valueLocation?.text = if (it.isNullOrBlank()) "" else host.getText(StringIds.current_location)
        }

        // The zip value is shown as is, with no blank check.
        contactVM.zip.observe(viewLifecycleOwner) {
            valueLocation?.text = it
        }

        return view
    }

    /**
     * These calls run on every resume, against the same activity-scoped instances that
     * onCreateView observed.
     */
    override fun onResume() {
        super.onResume()
        ccHost?.let { host ->
            ViewModelProvider(host).get(SpecialtyViewModel::class.java).init()
            ViewModelProvider(host).get(CFCityViewModel::class.java).resetState()
            ViewModelProvider(host).get(CFInsuranceViewModel::class.java).resetState()
            ViewModelProvider(host).get(ContactViewModel::class.java).resetFields()
        }
    }

    /**
     * Sets the toolbar title from a different string resource than the title assigned in
     * onCreateView, and does so on every start.
     */
    override fun onStart() {
        super.onStart()
        ccHost?.apply {
            setToolbarTitle(getString(StringIds.contact_search_title))
        }
    }
}
