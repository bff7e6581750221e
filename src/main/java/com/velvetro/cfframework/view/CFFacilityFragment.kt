/*
 * Shows the details of one facility taken from a shared FacilityViewModel: header text and image,
 * contact rows, up to five parking rows, address, fax, website and email, most with a click action
 * that first logs an analytics event. onCreateView inflates the layout and caches every row's
 * container, icon and text view in fields, and onActivityCreated, which runs after it, reads those
 * fields and subscribes to the view model. Until a facility arrives the progress bar shows and the
 * content is invisible. Each emitted facility fills the rows whose field is non-blank, rebinds
 * their click listeners, then swaps the progress bar for the content. Fragment arguments, keyed by
 * the companion constants, choose which facility fields fill the title and subtitle.
 */
package com.velvetro.cfframework.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.cfframework.model.CFFacility
import host.R
import app.nav.NavAnimations
import cyvotec.FacilityViewModel

/**
 * Everything host-related goes through ccHost from BaseCcFragment. When it is null, the screen
 * title falls back to empty and onActivityCreated wires nothing.
 */
class CFFacilityFragment : BaseCcFragment() {

    /**
     * The view references are nullable and assigned in onCreateView. onActivityCreated and its
     * observers read them after that, so they stay null if they are used before inflation.
     */
    private var titleView: TextView? = null
    private var subtitle: TextView? = null
    private var imgMain: ImageView? = null
    private var btnHours: LinearLayout? = null
    private var btnAdd: LinearLayout? = null
    private var btnMainMenu: LinearLayout? = null

    // Contact
    private var container_phone: LinearLayout? = null
    private var icon_phone: TextView? = null
    private var content_phone: TextView? = null

    // Contact2
    private var container_phone2: LinearLayout? = null
    private var icon_phone2: TextView? = null
    private var content_phone2: TextView? = null

    // Parking1
    private var container_parking: LinearLayout? = null
    private var icon_parking: TextView? = null
    private var content_parking: TextView? = null

    // Parking2
    private var container_parking2: LinearLayout? = null
    private var icon_parking2: TextView? = null
    private var content_parking2: TextView? = null

    // Parking3
    private var container_parking3: LinearLayout? = null
    private var icon_parking3: TextView? = null
    private var content_parking3: TextView? = null

    // Parking4
    private var container_parking4: LinearLayout? = null
    private var icon_parking4: TextView? = null
    private var content_parking4: TextView? = null

    // Parking5
    private var container_parking5: LinearLayout? = null
    private var icon_parking5: TextView? = null
    private var content_parking5: TextView? = null

    // Address
    private var container_address: LinearLayout? = null
    private var icon_address: TextView? = null
    private var content_address: TextView? = null
    /**
     * Separate map-button row for the address. It is made visible together with the address but
     * gets no listener here.
     */
    private var containerBtn_address: LinearLayout? = null
    private var iconBtn_address: TextView? = null

    // Fax
    private var container_fax: LinearLayout? = null
    private var icon_fax: TextView? = null
    private var content_fax: TextView? = null

    // Website
    private var container_website: LinearLayout? = null
    private var icon_website: TextView? = null
    private var content_website: TextView? = null

    // Email
    private var container_email: LinearLayout? = null
    private var icon_email: TextView? = null
    private var content_email: TextView? = null

    /**
     * progressBar and parentView swap visibility: the progress bar shows while waiting for the
     * first facility, and the content shows after it arrives.
     */
    private var progressBar: ProgressBar? = null
    private var parentView: LinearLayout? = null

    /**
     * Inflates without attaching to container, since the framework attaches the returned view, and
     * looks up every view once so the observers never search the tree. The three button icons use
     * a non-null as TextView cast, so those ids must exist as TextViews in fragment_facility. The
     * other lookups stay nullable.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        // Falls back to an empty title when there is no host.
        title = ccHost?.getString(R.string.service_directory_title) ?: ""
        val v = inflater.inflate(R.layout.fragment_facility, container, false)

        progressBar = v.findViewById(R.id.cf_progress)
        parentView = v.findViewById(R.id.charts_container)
        titleView = v.findViewById(R.id.detailsTab1_entity_stat_bar_title)
        subtitle = v.findViewById(R.id.detailsTab1_entity_stat_bar_desc)
        imgMain = v.findViewById(R.id.detailsTab1_entity_stat_bar_img)
        btnHours = v.findViewById(R.id.btnHours)
        // Each button icon is drawn as a text glyph. getIconGlyph supplies the characters and the
        // host's fontawesome typeface renders them.
        val ic = v.findViewById(R.id.btnHoursIcon) as TextView
        ic.text= ccHost?.getIconGlyph(
            2000,"fa-chevron-circle-right")
        ic.setTypeface(ccHost?.iconTypefaces?.getTypeface("fontawesome"))
        btnAdd = v.findViewById(R.id.btnAdd)
        val icAdd = v.findViewById(R.id.btnAddIcon) as TextView
        icAdd.text= ccHost?.getIconGlyph(
                2000,"fa-plus")
        icAdd.setTypeface(ccHost?.iconTypefaces?.getTypeface("fontawesome"))
        btnMainMenu = v.findViewById(R.id.btnMainMenu)
        val icMenu = v.findViewById(R.id.btnMainMenuIcon) as TextView
        icMenu.setTypeface(ccHost?.iconTypefaces?.getTypeface("fontawesome"))
        icMenu.text= ccHost?.getIconGlyph(
            2000,"fa-th")
        // Each info row has a container whose visibility is toggled, an icon view and a text view.
        // The parking rows are numbered so the observer can index them as arrays.
        container_phone = v.findViewById(R.id.infoPhoneContainer)
        icon_phone = v.findViewById(R.id.infoPhoneIcon)
        content_phone = v.findViewById(R.id.infoPhoneTitle)
        container_phone2 = v.findViewById(R.id.infoPhoneContainer2)
        icon_phone2 = v.findViewById(R.id.infoPhoneIcon2)
        content_phone2 = v.findViewById(R.id.infoPhoneTitle2)
        container_parking = v.findViewById(R.id.infoParkingContainer)
        icon_parking = v.findViewById(R.id.infoParkingIcon)
        content_parking = v.findViewById(R.id.infoParkingTitle)
        container_parking2 = v.findViewById(R.id.infoParkingContainer2)
        icon_parking2 = v.findViewById(R.id.infoParkingIcon2)
        content_parking2 = v.findViewById(R.id.infoParkingTitle2)
        container_parking3 = v.findViewById(R.id.infoParkingContainer3)
        icon_parking3 = v.findViewById(R.id.infoParkingIcon3)
        content_parking3 = v.findViewById(R.id.infoParkingTitle3)
        container_parking4 = v.findViewById(R.id.infoParkingContainer4)
        icon_parking4 = v.findViewById(R.id.infoParkingIcon4)
        content_parking4 = v.findViewById(R.id.infoParkingTitle4)
        container_parking5 = v.findViewById(R.id.infoParkingContainer5)
        icon_parking5 = v.findViewById(R.id.infoParkingIcon5)
        content_parking5 = v.findViewById(R.id.infoParkingTitle5)
        container_address = v.findViewById(R.id.infoAddressContainer)
        icon_address = v.findViewById(R.id.infoAddressIcon)
        content_address = v.findViewById(R.id.infoAddressTitle)
        containerBtn_address = v.findViewById(R.id.btnAddressContainer)
        iconBtn_address = v.findViewById(R.id.btnAddressIcon)
        container_fax = v.findViewById(R.id.infoFaxContainer)
        icon_fax = v.findViewById(R.id.infoFaxIcon)
        content_fax = v.findViewById(R.id.infoFaxTitle)
        container_website = v.findViewById(R.id.infoWebsiteContainer)
        icon_website = v.findViewById(R.id.infoWebsiteIcon)
        content_website = v.findViewById(R.id.infoWebsiteTitle)
        container_email = v.findViewById(R.id.infoEmailContainer)
        icon_email = v.findViewById(R.id.infoEmailIcon)
        content_email = v.findViewById(R.id.infoEmailTitle)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Copied into a local val so the null check smart-casts it, and every click lambda below
        // captures the same non-null host.
        val ccHost = ccHost
        if (ccHost != null) {
            ccHost.setToolbarTitle("")
            // Loading state until the first facility arrives. INVISIBLE rather than GONE keeps the
            // content's layout space reserved.
            progressBar?.visibility = View.VISIBLE
            parentView?.visibility = View.INVISIBLE
            // Scoped to ccHost, so this fragment gets the same FacilityViewModel instance as any
            // other code that asks with that owner, which is how the selected facility reaches it.
            val model = ViewModelProvider(ccHost).get(FacilityViewModel::class.java)
            // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed. It
            // runs again for every new facility value, rebinding all rows and listeners.
            model.getSelectedFacility().observe(
                viewLifecycleOwner,
                Observer { facility ->
                    val facilityName = facility.title ?: facility.short_title
                    // Resets to the placeholder drawable on each emission. The image observer
                    // below replaces it with the loaded bitmap.
                    imgMain?.setImageDrawable(
                        ContextCompat.getDrawable(
                            layoutInflater.context, R.drawable.defaultphoto
                        )
                    )
                    // Argument values are read as Any?, and when matches them by equals, so a
                    // non-String or unknown value lands in the else branch.
                    val titlePropValue = arguments?.get(CFFacilityFragment.TITLE_PROPERTY)
                    val subtitlePropValue = arguments?.get(CFFacilityFragment.SUBTITLE_PROPERTY)
                    // With no TitleProperty argument this defaults to title. Example:
                    // TitleProperty = "Short" shows short_title, while "Distance", which is not a
                    // title option, falls back to title.
                    titleView?.text = when (titlePropValue ?: CFFacilityFragment.TITLE_PROPERTY_TITLE) {
                        CFFacilityFragment.TITLE_PROPERTY_TITLE -> facility.title
                        CFFacilityFragment.TITLE_PROPERTY_SUBTITLE -> facility.subtitle
                        CFFacilityFragment.TITLE_PROPERTY_SHORT_TITLE -> facility.short_title
                        else -> facility.title
                    }
                    // "none" clears the subtitle. The next line then hides the view, as it also
                    // does for a blank subtitle or distance.
                    subtitle?.text = when (subtitlePropValue ?: CFFacilityFragment.SUBTITLE_PROPERTY_SUBTITLE) {
                        CFFacilityFragment.SUBTITLE_PROPERTY_SUBTITLE -> facility.subtitle
                        CFFacilityFragment.SUBTITLE_PROPERTY_DISTANCE -> facility.distance
                        CFFacilityFragment.SUBTITLE_PROPERTY_NONE -> null
                        else -> facility.subtitle
                    }
                    subtitle?.visibility = if (subtitle?.text.isNullOrBlank()) View.GONE else View.VISIBLE
                    // Every row below follows one rule: it is switched to VISIBLE only when its
                    // field is non-blank, and nothing in this observer hides it again.
                    if (!facility.office_phone.isNullOrBlank()) {
                        container_phone?.visibility = View.VISIBLE
                        applyIcon(icon_phone, "ion-md-call")
                        content_phone?.text = facility.office_phone
                        // Logs the click with the facility name and an action string, then dials.
                        // Every listener here builds the same two-key bundle before acting.
                        container_phone?.setOnClickListener {
                            val b = Bundle()
                            b.putString(
                                ccHost.resources.getString(R.string.metric_name),
                                facilityName
                            )
                            b.putString(
                                ccHost.resources.getString(R.string.metric_action),
                                ccHost.resources.getString(R.string.action_dial_office_phone)
                            )
                            val event = ccHost.resources.getString(R.string.metric_event_click)
                            ccHost.logAnalyticsEvent(
                                event,
                                b
                            )
                            val act = ACDialAction(ccHost)
                            act.phone = facility.office_phone
                            act.execute()
                        }
                    }
                    // Same as the office phone row, but it uses other_phone and its own action
                    // name.
                    if (!facility.other_phone.isNullOrBlank()) {
                        container_phone2?.visibility = View.VISIBLE
                        applyIcon(icon_phone2, "ion-md-call")
                        content_phone2?.text = facility.other_phone
                        container_phone2?.setOnClickListener {
                            val b = Bundle()
                            b.putString(
                                ccHost.resources.getString(R.string.metric_name),
                                facilityName
                            )
                            b.putString(
                                ccHost.resources.getString(R.string.metric_action),
                                ccHost.resources.getString(R.string.action_dial_other_phone)
                            )
                            val event = ccHost.resources.getString(R.string.metric_event_click)
                            ccHost.logAnalyticsEvent(
                                event,
                                b
                            )
                            val act = ACDialAction(ccHost)
                            act.phone = facility.other_phone
                            act.execute()
                        }
                    }
                    // This checks only that the list is non-empty. Individual entries are filtered
                    // by title inside the loop.
                    if (!facility.parking.isNullOrEmpty()) {
                        // Index i of each array belongs to the same parking row in the layout, so
                        // the three arrays must stay in the same order.
                        val arrayContainerParking = arrayOf<LinearLayout?>(
                            container_parking,
                            container_parking2,
                            container_parking3,
                            container_parking4,
                            container_parking5
                        )
                        val arrayIconParking = arrayOf<TextView?>(
                            icon_parking,
                            icon_parking2,
                            icon_parking3,
                            icon_parking4,
                            icon_parking5
                        )
                        val arrayContentParking = arrayOf<TextView?>(
                            content_parking,
                            content_parking2,
                            content_parking3,
                            content_parking4,
                            content_parking5
                        )
                        val parking = facility.parking
                        // Only the first five entries can show, because the layout has five slots.
                        // Example: with 7 entries, i runs 0..4 and entries 5 and 6 are dropped.
                        for (i in 0 until (parking?.size ?: 0).coerceAtMost(5)) {
                            // A blank title leaves that slot untouched instead of shifting later
                            // entries up. If entry 1 has no title, container_parking2 is skipped
                            // and entry 2 still goes to container_parking3.
                            if (!parking?.get(i)?.title.isNullOrBlank()) {
                                arrayContainerParking[i]?.visibility = View.VISIBLE
                                applyIcon(
                                    arrayIconParking[i],
                                    "fa-external-link"
                                )
                                arrayContentParking[i]?.text = parking?.get(i)?.title
                                // A parking row without a description is shown but is not
                                // clickable.
                                if (!parking?.get(i)?.description.isNullOrBlank()) {
                                    // Read once here so the listener captures the text rather than
                                    // repeating the list lookup.
                                    val description = parking?.get(i)?.description
                                    arrayContainerParking[i]?.setOnClickListener {
                                        val b = Bundle()
                                        b.putString(
                                            ccHost.resources.getString(R.string.metric_name),
                                            facilityName
                                        )
                                        b.putString(
                                            ccHost.resources.getString(R.string.metric_action),
                                            ccHost.resources.getString(R.string.action_show_parking_info)
                                        )
                                        val event = ccHost.resources.getString(R.string.metric_event_click)
                                        ccHost.logAnalyticsEvent(
                                            event,
                                            b
                                        )
                                        // Opens a template view. The description is passed in the
                                        // map under parking_info, the action supplies the title
                                        // and the template name, and the fragment is pushed onto
                                        // navigation.
                                        val detailsFrag = CFMustacheFragment()
                                        val obj1: MutableMap<String, String> =
                                            HashMap()
                                        obj1["parking_info"] = description ?: ""
                                        detailsFrag.setObj(ccHost, obj1)
                                        val act = ACShowViewAction(ccHost)
                                        act.title = "Parking Info"
                                        act.template = "parking"
                                        detailsFrag.showViewAction = act
                                        ccHost.navigateTo(
                                            detailsFrag,
                                            NavAnimations(BaseFragment.NavMode.PUSH)
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Both the address row and its map button become visible, but the click
                    // listener is set only on container_address.
                    if (!facility.multilineAddress.isNullOrBlank()) {
                        container_address?.visibility = View.VISIBLE
                        applyIcon(
                            icon_address,
                            "fa-map-marker"
                        )
                        content_address?.text = facility.multilineAddress
                        containerBtn_address?.visibility = View.VISIBLE
                        applyIcon(
                            iconBtn_address,
                            "fa-map-o"
                        )
                        container_address?.setOnClickListener {
                            val b = Bundle()
                            b.putString(
                                ccHost.resources.getString(R.string.metric_name),
                                facilityName
                            )
                            b.putString(
                                ccHost.resources.getString(R.string.metric_action),
                                ccHost.resources.getString(R.string.action_show_in_google_map)
                            )
                            val event = ccHost.resources.getString(R.string.metric_event_click)
                            ccHost.logAnalyticsEvent(
                                event,
                                b
                            )
                            // buildMapUri comes from CFFacility. The VIEW intent names an explicit
                            // component by package and class, so Android delivers it to that
                            // activity and offers no chooser.
                            val google_map = facility.buildMapUri()
                            val googleMapIntent = Intent(
                                Intent.ACTION_VIEW, Uri.parse(google_map)
                            )
                            googleMapIntent.setClassName(
                                "com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity"
                            )
                            ccHost.startActivity(googleMapIntent)
                        }
                    }

                    // Fax is shown as text only, with no click action attached.
                    if (!facility.fax.isNullOrBlank()) {
                        container_fax?.visibility = View.VISIBLE
                        applyIcon(
                            icon_fax,
                            "fa-fax"
                        )
                        content_fax?.text = facility.fax
                    }

                    // url1 is both the text shown and the URL that the action opens.
                    if (!facility.url1.isNullOrBlank()) {
                        container_website?.visibility = View.VISIBLE
                        applyIcon(
                            icon_website,
                            "fa-external-link"
                        )
                        content_website?.text = facility.url1
                        container_website?.setOnClickListener {
                            val b = Bundle()
                            b.putString(
                                ccHost.resources.getString(R.string.metric_name),
                                facilityName
                            )
                            b.putString(
                                ccHost.resources.getString(R.string.metric_action),
                                ccHost.resources.getString(R.string.action_open_url1)
                            )
                            val event = ccHost.resources.getString(R.string.metric_event_click)
                            ccHost.logAnalyticsEvent(
                                event,
                                b
                            )
                            val act = ACOpenURLAction(ccHost)
                            act.url = facility.url1
                            act.execute()
                        }
                    }
                    // The email value goes straight into toRecipients, and the subject is a fixed
                    // string resource.
                    if (!facility.email.isNullOrBlank()) {
                        container_email?.visibility = View.VISIBLE
                        applyIcon(
                            icon_email,
                            "fa-envelope-o"
                        )
                        content_email?.text = facility.email
                        container_email?.setOnClickListener {
                            val b = Bundle()
                            b.putString(
                                ccHost.resources.getString(R.string.metric_name),
                                facilityName
                            )
                            b.putString(
                                ccHost.resources.getString(R.string.metric_action),
                                ccHost.resources.getString(R.string.action_send_email)
                            )
                            val event = ccHost.resources.getString(R.string.metric_event_click)
                            ccHost.logAnalyticsEvent(
                                event,
                                b
                            )

                            val act = ACSendEmailAction(ccHost)
                            act.toRecipients = facility.email
                            act.subject = ccHost.resources.getString(R.string.email_subject_placeholder)
                            act.execute()
                        }
                    }
                    // Runs after all rows are filled, so the content appears at once instead of
                    // row by row.
                    progressBar?.visibility = View.GONE
                    parentView?.visibility = View.VISIBLE

                    // Rebound on every emission, so the click always acts on the latest facility.
                    btnAdd?.setOnClickListener {
                        val b = Bundle()
                        b.putString(
                            ccHost.resources.getString(R.string.metric_name),
                            facilityName
                        )
                        b.putString(
                            ccHost.resources.getString(R.string.metric_action),
                            ccHost.resources.getString(R.string.action_add_to_recently)
                        )
                        val event = ccHost.resources.getString(R.string.metric_event_click)
                        ccHost.logAnalyticsEvent(
                            event,
                            b
                        )
                        ccHost.showFacility(facility)
                    }
                })
            // A separate stream from the facility. Each bitmap replaces whatever imgMain holds,
            // and if setting it throws, the exception is logged and the current image stays.
            model.getImage().observe(viewLifecycleOwner, Observer { image ->
                try {
                    imgMain?.setImageBitmap(image)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    Log.e("CFContactFragment", "could not parse image URI " + e.message)
                }
            })
            // Set once, outside the facility observer, because it does not depend on the facility.
            btnMainMenu?.setOnClickListener {
                ccHost.showLandingMenu()
            }
        }
    }

    /**
     * Reports the screen name to the host each time the fragment starts, not only on first
     * creation.
     */
    override fun onStart() {
        super.onStart()
        ccHost?.setCurrentScreen(ccHost?.getString(R.string.view_facility))
    }

    companion object {
        const val TAG = "CFFacilityFragment"

        const val VIEW_NAME = "CFFacility"

        /**
         * Argument key read in onActivityCreated. Its value picks the facility field shown in
         * titleView.
         */
        const val TITLE_PROPERTY = "TitleProperty"
        /**
         * Values are compared with equals. "Subtitle" is also the value of
         * SUBTITLE_PROPERTY_SUBTITLE, but it is read under a different key, so the two do not
         * clash.
         */
        const val TITLE_PROPERTY_TITLE = "Title"
        const val TITLE_PROPERTY_SHORT_TITLE = "Short"
        const val TITLE_PROPERTY_SUBTITLE = "Subtitle"

        /**
         * Argument key for the subtitle line. When it is absent, the subtitle field is used.
         */
        const val SUBTITLE_PROPERTY = "SubtitleProperty"
        const val SUBTITLE_PROPERTY_SUBTITLE = "Subtitle"
        /**
         * The match is case-sensitive, so "None" falls to the else branch and shows the subtitle.
         */
        const val SUBTITLE_PROPERTY_NONE = "none"
        const val SUBTITLE_PROPERTY_DISTANCE = "Distance"

    }
}
