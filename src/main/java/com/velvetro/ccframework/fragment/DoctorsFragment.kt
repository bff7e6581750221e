/*
 * Shows one health profile's primary care doctor and dentist, and lets the user tap either row to
 * open a two-button dialog. A filled row offers to call or remove the provider, and an empty row
 * offers to pick a phone contact or create one. bindProviders reloads the profile list from
 * storage, finds the profile by healthProfileId, paints both rows and replaces their click
 * listeners. onResume calls it, and so does every dialog action that changes the profile, after
 * saving. ConnectClickListener reads and updates healthProfile and healthProfileList through its
 * fragment reference, so those fields must come from the latest bind.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelrolin.myach.R.color as AppColors
import app.host2.ExtraResIds
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.pelrolin.myach.R.array as TextFormatRes
import app.nav.NavAnimations
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.renbetor.data.encounter.SCEProvider

class DoctorsFragment : BaseCcFragment() {

    /**
     * Read by bindProviders on every resume, so it must be set before the fragment resumes; passed
     * as "" to ProviderEditFragment when still null.
     */
    private var healthProfileId: String? = null
    /**
     * Public to read but replaced only by bindProviders, which builds a fresh instance each time;
     * the dialog actions save through it.
     */
    var healthProfileList: SCEHealthProfileList? = null
        private set
    var healthProfile: SCEHealthProfile? = null
        private set

    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    private var summary: TextView? = null
    private var primaryCareRow: RelativeLayout? = null
    private var dentistRow: RelativeLayout? = null
    private var primaryCareName: TextView? = null
    private var dentistName: TextView? = null
    private var primaryCareArrow: TextView? = null
    private var dentistArrow: TextView? = null
    private var manageButton:LinearLayout? = null
    private var primaryCareIcon:TextView? = null

    /**
     * Snapshots from the last bind; a non-null provider makes that row open the call-or-remove
     * dialog instead of the pick-or-create one.
     */
    private var primaryCareProvider: SCEProvider? = null
    private var dentistProvider: SCEProvider? = null

    /**
     * Overwritten each time a dialog is shown, so these point only at the most recently opened
     * dialog's views.
     */
    private var dialogTitle: TextView? = null
    private var dialogBtn1Icon: TextView? = null
    private var dialogBtn1Text: TextView? = null
    private var dialogBtn1Row: LinearLayout? = null
    private var dialogBtn2Icon: TextView? = null
    private var dialogBtn2Text: TextView? = null
    private var dialogBtn2Row: LinearLayout? = null

    /**
     * The two icon strings are names passed to getIconGlyph for the ionicons font; the two texts
     * label dialog buttons 1 and 2 in order.
     */
    private inner class DialogContents(val title: String, val btn1Icon: String, val btn2Icon: String, val btn1Text: String, val btn2Text: String)

    /**
     * Views are looked up only when ccHost is present; otherwise the layout is returned with every
     * reference null, and later safe calls on them do nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(LayoutIds.doctorsLayout, container, false)
        val ccHost = ccHost
        if (ccHost != null) {
            title = ccHost.getString(StringIds.titleDoctors)
            summary = view.findViewById<View>(ResIds.summary) as TextView?
            primaryCareRow = view.findViewById<View>(ResIds.primaryCareRow) as RelativeLayout?
            dentistRow = view.findViewById<View>(ResIds.dentistRow) as RelativeLayout?
            primaryCareName = view.findViewById<View>(ResIds.primaryCareName) as TextView?
            dentistName = view.findViewById<View>(ResIds.dentistName) as TextView?
            manageButton = view.findViewById<View>(ResIds.manageButton) as LinearLayout?
            primaryCareArrow = view.findViewById<View>(ResIds.primaryCareArrow) as TextView?
            dentistArrow = view.findViewById<View>(ResIds.dentistArrow) as TextView?
            primaryCareIcon = view.findViewById<View>(ResIds.primaryCareIcon) as TextView?
            if (primaryCareIcon != null) {
                // Each icon view gets the fontawesome typeface and a glyph looked up by name; a
                // null iconTypefaces leaves the typeface set to null.
                primaryCareIcon!!.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
            }
            if (primaryCareIcon != null) {
                primaryCareIcon!!.text = ccHost.getIconGlyph(2000, "fa-th")
            }
            if (primaryCareArrow != null) {
                primaryCareArrow!!.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
            }
            if (primaryCareArrow != null) {
                primaryCareArrow!!.text = ccHost.getIconGlyph(2000, "fa-angle-right")
            }
            if (dentistArrow != null) {
                dentistArrow!!.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
            }
            if (dentistArrow != null) {
                dentistArrow!!.text = ccHost.getIconGlyph(2000, "fa-angle-right")
            }
            // Only reorders the host's back stack; the profile is not touched here.
            manageButton?.setOnClickListener {
                ccHost.reorderBackStack()
            }
        }

        return view
    }

    /**
     * Each row's listener captures its contents, connected flag and type at bind time, so a rebind
     * is needed for a row to switch dialogs.
     */
    private fun providerClickListener(contents: DialogContents, connected: Boolean, type: SCEProvider.ProviderType): View.OnClickListener {
        return View.OnClickListener { v -> showProviderDialog(contents, connected, type, v) }
    }

    /**
     * Button 1 is handled by ConnectClickListener (call or pick contact); button 2 is handled
     * inline (remove or create).
     */
    private fun showProviderDialog(contents: DialogContents, connected: Boolean, type: SCEProvider.ProviderType, v: View) {
        val builder = AlertDialog.Builder(ccHost, ExtraResIds.resIdExtra)
        val ccHost = ccHost
        if (ccHost != null) {
            val inflater = ccHost.layoutInflater
            val dialogView = inflater.inflate(LayoutIds.acDialog, null)
            if (dialogView != null) {
                builder.setView(dialogView)

                // Created before the views are filled so both button handlers can capture the
                // dialog and close it.
                val dialog = builder.create()
                val windowForDialog = dialog.window
                // The window is sized to its content and centered on screen.
                windowForDialog?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                windowForDialog?.setGravity(Gravity.CENTER)

                dialogTitle = dialogView.findViewById<View>(ResIds.dialogTitle) as TextView?
                dialogTitle?.text = contents.title

                dialogBtn1Icon = dialogView.findViewById<View>(ResIds.dialogButton1Icon) as TextView?
                dialogBtn1Icon?.typeface = ccHost.iconTypefaces?.getTypeface("ionicons")
                dialogBtn1Icon?.text = ccHost.getIconGlyph(2001, contents.btn1Icon)

                dialogBtn1Text = dialogView.findViewById<View>(ResIds.dialogButton1Text) as TextView?
                dialogBtn1Text?.text = contents.btn1Text

                dialogBtn1Row = dialogView.findViewById<View>(ResIds.dialogButton1) as LinearLayout?
                dialogBtn1Row?.setOnClickListener ( ConnectClickListener(connected, ccHost, this, type, dialog) )

                dialogBtn2Icon = dialogView.findViewById<View>(ResIds.dialogButton2Icon) as TextView?
                dialogBtn2Icon?.typeface = ccHost.iconTypefaces?.getTypeface("ionicons")
                dialogBtn2Icon?.text = ccHost.getIconGlyph(2001, contents.btn2Icon)

                dialogBtn2Text = dialogView.findViewById<View>(ResIds.dialogButton2Text) as TextView?
                dialogBtn2Text?.text = contents.btn2Text

                dialogBtn2Row = dialogView.findViewById<View>(ResIds.dialogButton2) as LinearLayout?
                dialogBtn2Row?.setOnClickListener { v ->
                    run {
                        // The dialog is hidden first on both branches.
                        dialog.hide()
                        // With no provider, a ProviderEditFragment for this profile and type is
                        // pushed.
                        if(!connected){
                            // presenting new create contact screen here
                            val fragment = ProviderEditFragment()
                            fragment.setHealthProfileId(healthProfileId ?: "")
                            fragment.setProviderType(type)
                            ccHost.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH));
                        } else {
                            // remove doctor from profile
                            healthProfile?.getProvider(type)?.let { healthProfile?.removeProvider(it) }
                            // The provider is removed, the profile is written back into the list
                            // and the list is saved, in that order. The list must hold the updated
                            // profile before save is called.
                            healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
                            healthProfileList?.save(ccHost);
                            // Rebinding reloads from storage, so the row shows the no-provider
                            // text and its listener switches to the pick-or-create dialog.
                            bindProviders()
                        }
                    }
                }
                dialog.show()
            }
        }
    }

    /**
     * Holds the fragment so it can reach the profile state and rebind after the host's
     * asynchronous contact picker returns.
     */
    private class ConnectClickListener(val connected: Boolean, val ccHost: CCHostActivity, val fragment: DoctorsFragment, val type: SCEProvider.ProviderType, val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            if(!connected){
                // With no provider yet, the contact picker is opened, and a provider is built from
                // the chosen contact.
                ccHost.requestPhoneContacts(object : CCHostActivity.ContactResponder {
                    override fun onContactsSelected(name: String, phoneNumbers: List<String>) {
                        try{
                            val provider = SCEProvider()
                            provider.type = type
                            provider.name = name
                            // The first number is used, so ["555", "556"] stores "555". A null or
                            // empty list stores "".
                            provider.phone = if (!phoneNumbers.isNullOrEmpty()) phoneNumbers[0] else ""

                            // If the last bind found no profile, nothing is added, but the list is
                            // still saved.
                            fragment.healthProfile?.addProvider(provider)

                            fragment.healthProfile?.let { fragment.healthProfileList?.updateHealthProfile(it) }
                            fragment.healthProfileList?.save(ccHost)
                            // Analytics logs the localized primary care or dentist label, then the
                            // rows are rebound. Any exception in this block is only printed, so a
                            // failure before this line leaves the dialog open.
                            dialog.dismiss()

                            // Log analytics event
                            fragment.firebaseEvent("update_profile", "field" to ccHost.getString( if(type == SCEProvider.ProviderType.PRIMARYCARE) StringIds.specialistPrimaryCare else StringIds.specialistDentist ) );

                            fragment.bindProviders()
                        }
                        catch (ex : Exception){
                            ex.printStackTrace()
                        }
                    }
                })
            } else{
                // Log analytics event
                fragment.firebaseEvent("connect_from_profile", "specialist" to
                        ccHost.getString(if(type == SCEProvider.ProviderType.PRIMARYCARE) StringIds.specialistPrimaryCare else StringIds.specialistDentist))

                // Dials the phone of the provider currently stored for this type, which may be
                // null if none is found.
                val callAction = ACDialAction(ccHost)
                val provider = fragment.healthProfile?.getProvider(type)
                callAction.phone = provider?.phone
                callAction.execute()
                dialog.dismiss()
            }
        }

    }

    /**
     * Rebinding on every resume picks up changes saved while another screen was shown. The summary
     * is then formatted from the profile that was just loaded.
     */
    override fun onResume() {
        super.onResume()
        bindProviders()
        val profile = healthProfile
        // The summary keeps its previous text when no profile matches the id.
        if (profile != null && summary != null) {
            summary!!.text = ccHost?.formatProfileString(TextFormatRes.profileSummary, profile)
        }

    }

    override fun onStart() {
        super.onStart()
        // A screen view is logged on each start, under the localized screen name.
        firebaseScreenView(ccHost?.getString(StringIds.doctorsScreen))
    }

    /**
     * Nothing is loaded or painted when ccHost is absent.
     */
    private fun bindProviders() {
        val ccHost = ccHost
        if (ccHost != null) {
            // A new list is loaded from storage each time rather than reusing the previous
            // instance.
            healthProfileList = SCEHealthProfileList()
            healthProfileList!!.load(ccHost)
            healthProfile = healthProfileList!!.getHealthProfile(healthProfileId)
            primaryCareProvider = healthProfile?.getProvider(SCEProvider.ProviderType.PRIMARYCARE)
            dentistProvider = healthProfile?.getProvider(SCEProvider.ProviderType.DENTIST)

            // Named providers are drawn in the accent color, and the no-provider placeholder in
            // the muted color.
            val accent = ContextCompat.getColor(ccHost, AppColors.accent)
            val muted = ContextCompat.getColor(ccHost, AppColors.muted)

            if (primaryCareProvider != null) {
                primaryCareName?.text = primaryCareProvider?.name
                primaryCareName?.setTextColor(accent)

                //Primary Care

                primaryCareRow?.let {
                    // Button 1 reads as the name prefix joined directly to the provider name, with
                    // no separator; button 2 removes the doctor.
                    var dialogContents = DialogContents(ccHost.getString(StringIds.callOrSelectDoctor),
                                                        "ion-md-call", "ion-md-remove-circle",
                                                        "${ccHost.getString(StringIds.providerNamePrefix)}${primaryCareProvider?.name}",
                                                        ccHost.getString(StringIds.removeDoctor))
                    val listener = providerClickListener(dialogContents, true, SCEProvider.ProviderType.PRIMARYCARE)
                    it.setOnClickListener(listener)
                }

            } else {
                primaryCareName?.text = ccHost.getString(StringIds.noProvider)
                primaryCareName?.setTextColor(muted)

                primaryCareRow?.let {
                    // An empty row offers picking from contacts or creating a contact.
                    var dialogContents = DialogContents(ccHost.getString(StringIds.selectDoctor),
                                                        "ion-md-contact", "ion-md-add-circle",
                                                        ccHost.getString(StringIds.selectFromContacts),
                                                        ccHost.getString(StringIds.createContact))
                    val listener = providerClickListener(dialogContents, false, SCEProvider.ProviderType.PRIMARYCARE)
                    it.setOnClickListener(listener)
                }
            }

            //Dentist

            if (dentistProvider != null) {
                dentistName?.text = dentistProvider?.name
                dentistName?.setTextColor(accent)

                dentistRow?.let {
                    var dialogContents = DialogContents(ccHost.getString(StringIds.callOrSelectDoctor),
                                                        "ion-md-call", "ion-md-remove-circle",
                                                        "${ccHost.getString(StringIds.providerNamePrefix)}${dentistProvider?.name}",
                                                        ccHost.getString(StringIds.removeDoctor))
                    val listener = providerClickListener(dialogContents, true, SCEProvider.ProviderType.DENTIST)
                    it.setOnClickListener(listener)
                }

            } else {
                dentistName?.text = ccHost.getString(StringIds.noProvider)
                dentistName?.setTextColor(muted)

                // Same as the primary care branch, except the listener is set through a safe call
                // instead of let, with the same result when the row is missing.
                var dialogContents = DialogContents(ccHost.getString(StringIds.selectDoctor),
                                                    "ion-md-contact", "ion-md-add-circle",
                                                    ccHost.getString(StringIds.selectFromContacts),
                                                    ccHost.getString(StringIds.createContact))
                val listener = providerClickListener(dialogContents, false, SCEProvider.ProviderType.DENTIST)
                dentistRow?.setOnClickListener(listener)
            }
        }
    }

}
