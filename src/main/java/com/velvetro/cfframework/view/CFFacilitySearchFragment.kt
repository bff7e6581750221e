/*
 * Builds the facility search form: a city row and a location row that open dialogs, plus search,
 * favorites and main menu buttons. The city text comes from a host-scoped CFCityViewModel and the
 * location text from the zip code in a host-scoped FacilityViewModel; other fragments of the same
 * host share both. Pressing search copies the chosen city name into FacilityViewModel, sets its
 * page to 0, pushes a results view, calls requery and logs the search. Each time the fragment
 * resumes, both view models are reset.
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
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.cfframework.view.dialog.CityDialog
import com.velvetro.cfframework.view.dialog.DistanceDialog
import cyvotec.CFCityViewModel
import cyvotec.FacilityViewModel

open class CFFacilitySearchFragment : BaseCcFragment() {

    companion object {
        const val TAG = "CFFacilitySearchFragment"
        const val VIEW_NAME = "CFFacilitySearch"
    }

    /**
     * Root of the search form inside the inflated layout; it is assigned even when ccHost is null,
     * unlike the other views.
     */
    protected var parent: LinearLayout? = null

    // form inputs
    protected var groupCity: LinearLayout? = null
    protected var groupLocation: LinearLayout? = null

    // form data
    protected var valueCity: TextView? = null
    protected var valueLocation: TextView? = null
    protected var disclosureCity: TextView? = null
    protected var disclosureLocation: TextView? = null

    // search trigger for the next screen
    protected var btnSearchGo: LinearLayout? = null

    // trigger for favorites
    protected var btnViewFavs: LinearLayout? = null

    // trigger for main menu
    protected var btnMainMenu: LinearLayout? = null

    /**
     * City edit field. Its saved state is turned off, and it is passed to hideKeyboard before each
     * dialog or navigation.
     */
    protected var formNameEdit: EditText? = null
    protected var progressBarCity: ProgressBar? = null
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(LayoutIds.cf_facility_search, container, false)
        parent = rootView.findViewById(ResIds.search_form)

        // All wiring needs the host; with ccHost null, the layout is returned with no listeners or
        // observers.
        ccHost?.also { ccHost ->

            //set action bar title
            val s = ccHost.getString(StringIds.find_a_doctor)
            title = s

            formNameEdit = rootView.findViewById(ResIds.search_form_city_edit)
            formNameEdit?.also {
                // With saving disabled, the edit text does not restore its own text when the view
                // is recreated.
                it.isSaveEnabled = false
            }

            groupCity = rootView.findViewById(ResIds.search_form_city)
            groupLocation = rootView.findViewById(ResIds.search_form_location)

            valueCity = rootView.findViewById(ResIds.search_form_city_value)
            valueLocation = rootView.findViewById(ResIds.search_form_location_value)

            disclosureCity = rootView.findViewById(ResIds.search_form_city_disclosure)
            // The disclosure arrows are glyphs drawn in the icon font, so this typeface is what
            // makes the glyph text show as an icon.
            disclosureCity?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
            disclosureCity?.setText(ccHost.getIconGlyph(2000, "fa-angle-right"))

            disclosureLocation = rootView.findViewById(ResIds.search_form_location_disclosure)
            disclosureLocation?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
            disclosureLocation?.setText(ccHost.getIconGlyph(2000, "fa-angle-right"))


            // set up the city entry popup
            groupCity?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                // The keyboard is hidden before the dialog opens; the tag names the dialog in the
                // host's fragment manager.
                CityDialog().show(ccHost.supportFragmentManager, "CityDialog")
            }
            val cityViewModel = ViewModelProvider(ccHost).get(CFCityViewModel::class.java)
            // Observes for the lifetime of this view, and a blank city string shows as an empty
            // label. The label is looked up again by the same id that valueCity holds.
            cityViewModel.cityLiveData.observe(viewLifecycleOwner) { city ->
                rootView.findViewById<TextView>(ResIds.search_form_city_value).text =
                    if (city.toString().isNotBlank()) city.toString() else ""
            }

            // set up the location entry popup
            groupLocation?.setOnClickListener {
                ccHost.hideKeyboard(ccHost, formNameEdit)
                DistanceDialog().show(ccHost.supportFragmentManager, "DistanceDialog")
            }

            // This is the same host-scoped instance that the results screen reads, so values
            // written here reach that screen.
            val facilityViewModel = ViewModelProvider(ccHost).get(FacilityViewModel::class.java)
            progressBarCity = rootView.findViewById(ResIds.progress_bar_city)

            // listeners for the nav buttons
            btnSearchGo = rootView.findViewById(ResIds.btn_ac_facility_search)
            rootView.findViewById<TextView>(ResIds.btn_ac_facility_search_icon).also {
                it.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
                it.text = ccHost.getIconGlyph(2000, "fa-search")
            }
            // City and page 0 are written before requery, so the query runs with the new criteria
            // from the first page; the results view is pushed before requery is called.
            btnSearchGo?.setOnClickListener { b ->

                    //set the search criteria
                    val cityName = cityViewModel
                        .cityLiveData
                        .value
                        ?.name ?: ""
                    // A city with no value gives an empty name rather than null.
                    facilityViewModel.getCity().value = cityName

                    facilityViewModel.getCurrentPage().value = 0
                    ACShowViewAction(ccHost).also {
                        it.view = "CFContactResults"
                        it.mode = "push"
                        it.execute()
                    }

                    facilityViewModel.requery()

                    // log the search
                    val bundle = Bundle()
                    // Location is logged as the zip code when one is set; failing that, as the
                    // current-location label when both latitude and longitude are set; otherwise
                    // it is left out. For example, a blank zip with latitude and longitude set
                    // logs the current-location string.
                    bundle.putString(ccHost.resources.getString(StringIds.analytics_param_city), facilityViewModel.getCity().value)
                    if (!facilityViewModel.getZipCode().value.isNullOrBlank()) {
                        bundle.putString(ccHost.resources.getString(StringIds.analytics_param_location), facilityViewModel.getZipCode().value)
                    } else if (!facilityViewModel.getLatitude().value.isNullOrBlank() && !facilityViewModel.getLongitude().value.isNullOrBlank()) {
                        bundle.putString(ccHost.resources.getString(StringIds.analytics_param_location), ccHost.resources.getString(StringIds.current_location))
                    }

                    ccHost.logAnalyticsEvent(ccHost.resources.getString(StringIds.analytics_event_search_providers), bundle)
                }

            // show a favorites page
            btnViewFavs = rootView.findViewById(ResIds.btn_ac_facility_favs)
            rootView.findViewById<TextView>(ResIds.btn_ac_facility_favs_icon).also {
                it.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
                it.text = ccHost.getIconGlyph(2000, "fa-heart")
            }
            // The event is logged with a null bundle, so it carries no parameters.
            btnViewFavs?.setOnClickListener { b ->
                    ccHost.logAnalyticsEvent(
                        ccHost
                            .resources
                            .getString(StringIds.analytics_event_view_favs), null
                    )
                    ccHost.hideKeyboard(ccHost, formNameEdit)
                    ACShowViewAction(ccHost).also {
                        it.view = "CFFavorites"
                        it.mode = "push"
                        it.execute()
                    }
                }

            // go back to the main menu
            btnMainMenu = rootView.findViewById(ResIds.btn_ac_facility_menu)
            rootView.findViewById<TextView>(ResIds.btn_ac_facility_menu_icon).also {
                it.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
                it.text = ccHost.getIconGlyph(2000, "fa-th")
            }
            // Unlike the other buttons, this one pushes no view; it hands control to the host's
            // landing menu.
            btnMainMenu?.setOnClickListener { b ->
                    ccHost.hideKeyboard(ccHost, formNameEdit)
                    ccHost.showLandingMenu()
                }

            // Set up the display stuff
            facilityViewModel.getZipCode().observe(viewLifecycleOwner) { s -> valueLocation?.setText(s) }
        }

        return rootView
    }


    /**
     * Reports the screen name on every start, including each return from a pushed view.
     */
    override fun onStart() {
        super.onStart()
        ccHost?.also {
            it.setCurrentScreen(it.getString(StringIds.facility_search_screen))
        }
    }

    // reset the view models
    override fun onResume() {
        // Runs on every resume, including each return from results or favorites, so the city
        // choice and the facility search state are cleared each time the form comes back into
        // view.
        super.onResume()
        ccHost?.also {
            ViewModelProvider(it)
                .get(CFCityViewModel::class.java)
                .resetState()

            ViewModelProvider(it)
                .get(FacilityViewModel::class.java)
                .reset()

        }
    }

}
