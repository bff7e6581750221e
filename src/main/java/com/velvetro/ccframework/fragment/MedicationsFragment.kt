/*
 * Builds the medications screen from saved health profiles and routes its taps to other screens:
 * dosage tables, a pharmacy screen, a profile editor, and a medication list for each profile.
 * onCreateView finds the views, sets the icon glyphs, wires the click handlers and loads the
 * profiles into a recycler. reload rebuilds the list later, and onResume may present an onboarding
 * overlay. The view fields are filled only in onCreateView, so showContent and reload have no
 * effect on views until that method has run with a host.
 */
package com.velvetro.ccframework.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.fragment.BaseFragment.NavMode
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import app.host2.CCHostActivity
import host.R
import app.adapter.ListItem
import app.nav.NavAnimations
import onboarding.ModularOnboardingFragment
import renbetor.DosageTableFragment
import app.symptoms.IconRowAdapter
import app.host.AnimIds

class MedicationsFragment : BaseCcFragment() {

    private var headerText: TextView? = null
    private var placeholderText: TextView? = null
    private var emptyMessageText: TextView? = null
    private var addIconText: TextView? = null
    private var secondRowArrowText: TextView? = null
    private var firstRowArrowText: TextView? = null
    private var profileRecycler: RecyclerView? = null
    private var contentLayout: LinearLayout? = null
    private var addProfileButton: LinearLayout? = null
    private var listHeader: TextView? = null
    private var adapter: IconRowAdapter? = null
    private var profileList: SCEHealthProfileList? = null
    private var medsLayout: RelativeLayout? = null
    private var medsArrowText: TextView? = null
    private var firstRowLayout: RelativeLayout? = null
    private var secondRowLayout: RelativeLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_medications, container, false)
        // Without a host the inflated layout is returned unbound, so every view field stays null
        // and later safe calls on them do nothing.
        val ccHost = ccHost ?: return view

        title = ccHost.getString(R.string.title_meds)
        // The same onboarding file name and preference key are used in onResume, so the toolbar
        // entry and the automatic overlay share one don't-show flag.
        ccHost.setRightNavToModOnboarding("medsModuleOnboarding.json", "ModMDontShow")

        headerText = view.findViewById(R.id.meds_header)
        listHeader = view.findViewById(R.id.meds_list_header)
        placeholderText = view.findViewById(R.id.meds_placeholder)
        addIconText = view.findViewById(R.id.add_profile_icon)
        emptyMessageText = view.findViewById(R.id.add_profile_text)
        profileRecycler = view.findViewById(R.id.meds_profile_list)
        contentLayout = view.findViewById(R.id.meds_content)
        addProfileButton = view.findViewById(R.id.add_profile_button)
        firstRowLayout = view.findViewById(R.id.first_row)
        secondRowLayout = view.findViewById(R.id.second_row)
        secondRowArrowText = view.findViewById(R.id.second_row_arrow)
        firstRowArrowText = view.findViewById(R.id.first_row_arrow)
        medsLayout = view.findViewById(R.id.meds_row)
        medsArrowText = view.findViewById(R.id.meds_row_arrow)

        // Each glyph from getIconGlyph is paired with the icon typeface on the same TextView,
        // because the glyph text depends on that font to render as an icon.
        addIconText?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        addIconText?.text = ccHost.getIconGlyph(2000, "fa-user-plus")
        addProfileButton?.setOnClickListener { onAddProfileClick(this, ccHost, it) }

        secondRowArrowText?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        secondRowArrowText?.text = ccHost.getIconGlyph(2000, "fa-angle-right")
        firstRowArrowText?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        firstRowArrowText?.text = ccHost.getIconGlyph(2000, "fa-angle-right")
        medsArrowText?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        medsArrowText?.text = ccHost.getIconGlyph(2000, "fa-angle-right")

        // Pediatric hosts get no code change here, so the first row keeps the visibility given in
        // the layout and has no click handler.
        if (!ccHost.isPediatric()) {
            firstRowLayout?.visibility = View.VISIBLE
            firstRowLayout?.setOnClickListener { onFirstRowClick(ccHost, it) }
        }

        secondRowLayout?.setOnClickListener { onSecondRowClick(ccHost, it) }

        // load fills the list through the host, and a new list replaces any earlier one rather
        // than adding to it.
        profileList = SCEHealthProfileList().also { it.load(ccHost) }
        // With zero profiles the adapter stays null, so the later setItems call does nothing, the
        // recycler gets a null adapter and the placeholder stays visible.
        if ((profileList?.size() ?: 0) > 0) {
            adapter = IconRowAdapter(inflater, ccHost)
            { item ->
                val profile = item.data as? SCEHealthProfile
                val profileId = profile?.id
                val medicationList = MedsAllergiesFragment()
                // Falls back to "0" when the row data is not an SCEHealthProfile or its id is
                // null.
                medicationList.setHealthProfileId(profileId ?: "0")
                ccHost.hideActionIcon()
                firebaseEvent("view_medication_list", "from_module" to ccHost.getString(R.string.module_meds))
                ccHost.navigateTo(medicationList, NavAnimations(NavMode.PUSH))
            }
            showContent()
        }
        val profiles = profileList?.profiles
        val items = ArrayList<ListItem>()
        profiles?.forEach {
            // The row id is the hash code of the profile id, or 0 when the id is null. The profile
            // object itself rides along in data for the click handler.
            val item = ListItem(it.name ?: "", it.id?.hashCode() ?: 0)
            item.data = it
            items.add(item)
        }
        adapter?.setItems(items)
        profileRecycler?.adapter = adapter
        medsLayout?.setOnClickListener { onMedsClick(ccHost, it) }

        return view
    }

    /**
     * The editor receives this fragment as its content fragment and is presented as an overlay
     * with separate enter, hold and exit animations rather than pushed.
     */
    private fun onAddProfileClick(fragment: MedicationsFragment, ccHost: CCHostActivity, ignored: View) {
        val fragmentEdit = HealthProfileEditFragment()
        fragmentEdit.setContentFragment(fragment)
        ccHost
                .navigateTo(
                        fragmentEdit,
                        NavAnimations(NavMode.PRESENT_OVERLAY, AnimIds.overlayEnter, AnimIds.overlayHold, AnimIds.overlayHold, AnimIds.overlayExit)
                )
    }

    private fun onFirstRowClick(ccHost: CCHostActivity, ignored: View) {
        val fragment = DosageTableFragment()
        // This is the same table fragment as the second row, switched to the adult group by this
        // flag.
        fragment.adultAgeGroup = true
        ccHost.hideActionIcon()
        ccHost.navigateTo(fragment, NavAnimations(NavMode.PUSH))
    }

    private fun onSecondRowClick(ccHost: CCHostActivity, ignored: View) {
        val fragment = DosageTableFragment()
        // false selects the non-adult dosage table.
        fragment.adultAgeGroup = false
        ccHost.hideActionIcon()
        ccHost.navigateTo(fragment, NavAnimations(NavMode.PUSH))
    }

    private fun onMedsClick(ccHost: CCHostActivity, ignored: View) {
        val pharmacyFragment = PharmacyFragment()
        ccHost.hideActionIcon()
        ccHost.navigateTo(pharmacyFragment, NavAnimations(NavMode.PUSH))
    }

    /**
     * Called only once at least one profile exists, so the add-profile label switches to the "add
     * another" wording.
     */
    private fun showContent() {
        placeholderText?.visibility = View.GONE
        contentLayout?.visibility = View.VISIBLE
        listHeader?.visibility = View.VISIBLE
        emptyMessageText?.text = ccHost?.getString(R.string.add_another_profile)
    }

    override fun onResume() {
        super.onResume()
        val ccHost = ccHost ?: return
        // Only the list object is refreshed here. The adapter and recycler keep their earlier
        // items until reload runs.
        profileList = SCEHealthProfileList().also { it.load(ccHost) }
        val prefs = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
        // The default is true, so the overlay appears on every resume while the key is absent. The
        // same key is handed to the onboarding fragment through setPrefsKey.
        val shouldShow = prefs.getBoolean("ModMDontShow", true)
        if (shouldShow) {
            val modularOnboardingFragment = ModularOnboardingFragment()
            modularOnboardingFragment.setupOnboarding("medsModuleOnboarding.json", ccHost)
            modularOnboardingFragment.setPrefsKey("ModMDontShow")
            ccHost.navigateTo(modularOnboardingFragment, NavAnimations(NavMode.PRESENT_OVERLAY))
        }
    }

    override fun onStart() {
        super.onStart()
        // Logs the screen view on each start, including returns from pushed screens.
        firebaseScreenView(ccHost?.getString(R.string.screen_meds))
    }

    /**
     * A new adapter is built on every call but attached only when profiles exist. With zero
     * profiles the recycler keeps its previous adapter, and views already made visible by
     * showContent stay visible.
     */
    override fun reload() {
        try {
            val ccHost = ccHost ?: return
            profileList = SCEHealthProfileList().also { it.load(ccHost) }
            val inflater = ccHost.layoutInflater
            adapter = IconRowAdapter(inflater, ccHost)
            { item ->
                val profile = item.data as? SCEHealthProfile
                val profileId = profile?.id
                val medicationList = MedsAllergiesFragment()
                medicationList.setHealthProfileId(profileId ?: "0")
                ccHost.hideActionIcon()
                firebaseEvent("view_medication_list", "from_module" to ccHost.getString(R.string.module_meds))
                ccHost.navigateTo(medicationList, NavAnimations(NavMode.PUSH))
            }
            if ((profileList?.size() ?: 0) > 0) {
                showContent()
                val profiles = profileList?.profiles
                val items = ArrayList<ListItem>()
                profiles?.forEach {
                    val item = ListItem(it.name ?: "", it.id?.hashCode() ?: 0)
                    item.data = it
                    items.add(item)
                }
                adapter?.setItems(items)
                profileRecycler?.adapter = adapter
                // This follows setItems on a freshly built adapter before the recycler draws, so
                // the new rows are shown.
                adapter?.notifyDataSetChanged()
            }
            // The toolbar title is reset even when no profiles loaded.
            ccHost.setToolbarTitle(ccHost.getString(R.string.title_meds))
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    companion object
}
