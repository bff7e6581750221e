/*
 * Shows the stored pharmacy in a tappable row, and on tap opens a two-button dialog whose actions
 * depend on whether a pharmacy is stored. onCreateView binds the row views and their icon fonts.
 * onResume sets the header and calls updateViews, which reads the pharmacy from the host and
 * attaches a row listener carrying a DialogContents and a hasPharmacy flag. showPharmacyDialog
 * builds the dialog from those values and sends each button to a handler that picks a contact,
 * opens the create screen, dials or clears, then refreshes the row. The host's stored pharmacy is
 * the single source of truth, and selectedPharmacy only mirrors the last value read.
 */
package com.velvetro.ccframework.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import app.nav.NavAnimations
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.renbetor.data.encounter.SCEPharmacy

class PharmacyFragment : BaseCcFragment() {
    /**
     * Holds the five strings one dialog shows: a title, two icon names that are turned into
     * glyphs, and two button labels.
     */
    private inner class DialogContents(
        val title: String,
        val btn1Icon: String,
        val btn2Icon: String,
        val btn1Text: String,
        val btn2Text: String
    )

    /**
     * All view fields stay null until onCreateView binds them, and every use is null-safe, so
     * calls made before binding change no views.
     */
    private var actionRow: RelativeLayout? = null
    private var actionRowContainer: LinearLayout? = null
    private var arrowIcon: TextView? = null
    private var gridIcon: TextView? = null
    private var dialogButton1: LinearLayout? = null
    private var dialogButton1Icon: TextView? = null
    private var dialogButton1Text: TextView? = null
    private var dialogButton2: LinearLayout? = null
    private var dialogButton2Icon: TextView? = null
    private var dialogButton2Text: TextView? = null
    private var dialogTitle: TextView? = null
    private var pharmacyNameView: TextView? = null
    /**
     * Set on each updateViews from host.loadPharmacy() and read when the call-button label is
     * built.
     */
    private var selectedPharmacy: SCEPharmacy? = null
    private var titleView: TextView? = null
    override fun getBackstackTag(): String = "CCFragPharmacy"

    companion object {
        /**
         * Lets the contact callback, which runs later inside the companion, re-run the private
         * updateViews after a save.
         */
        fun refresh(pharmacyFragment: PharmacyFragment) {
            pharmacyFragment.updateViews()
        }

        /**
         * Builds a new dialog on every tap and writes its views into the fragment's dialog fields,
         * so each tap overwrites the previous ones. Both buttons receive the hasPharmacy value
         * captured when updateViews last ran. If ccHost is null, no dialog is shown.
         */
        private fun showPharmacyDialog(
            pharmacyFragment: PharmacyFragment,
            dialogContents: PharmacyFragment.DialogContents,
            hasPharmacy: Boolean,
            view: View?
        ) {
            val host = pharmacyFragment.ccHost
            if (host != null) {
                val builder =
                    AlertDialog.Builder(host, ExtraResIds.resIdExtra)
                val layoutInflater = host.layoutInflater
                val inflate = layoutInflater.inflate(LayoutIds.dialog_pharmacy, null)
                builder.setView(inflate)
                // The window is taken from the created dialog so that size and gravity are set on
                // it before show().
                val create = builder.create()
                val window = create.window
                window?.setLayout(-2, -2)
                window?.setGravity(17)
                val textView = inflate.findViewById<TextView>(ResIds.dialog_title)
                pharmacyFragment.dialogTitle = textView
                textView?.text = dialogContents.title
                val textView2 = inflate.findViewById<TextView>(ResIds.dialog_button1_icon)
                pharmacyFragment.dialogButton1Icon = textView2
                textView2?.typeface =
                    host.iconTypefaces?.getTypeface("ionicons")
                // The glyph is looked up by the btn1Icon name, for example "ion-md-call" when a
                // pharmacy is stored, and drawn in the ionicons typeface set just above.
                pharmacyFragment.dialogButton1Icon?.text =
                    host.getIconGlyph(2001, dialogContents.btn1Icon)
                pharmacyFragment.dialogButton1Text = inflate.findViewById(ResIds.dialog_button1_text)
                pharmacyFragment.dialogButton1Text?.text = dialogContents.btn1Text
                pharmacyFragment.dialogButton1 = inflate.findViewById(ResIds.dialog_button1)
                // The lambda captures `create` so the handler can dismiss this same dialog.
                pharmacyFragment.dialogButton1?.setOnClickListener {
                    handleDialogFirstAction(
                        hasPharmacy,
                        host,
                        pharmacyFragment,
                        create,
                        it
                    )
                }
                val textView3 = inflate.findViewById<TextView>(ResIds.dialog_button2_icon)
                pharmacyFragment.dialogButton2Icon = textView3
                textView3?.typeface =
                    host.iconTypefaces?.getTypeface("ionicons")
                pharmacyFragment.dialogButton2Icon?.text =
                    host.getIconGlyph(2001, dialogContents.btn2Icon)
                pharmacyFragment.dialogButton2Text = inflate.findViewById(ResIds.dialog_button2_text)
                pharmacyFragment.dialogButton2Text?.text = dialogContents.btn2Text
                pharmacyFragment.dialogButton2 = inflate.findViewById(ResIds.dialog_button2)
                pharmacyFragment.dialogButton2?.setOnClickListener {
                    handleDialogSecondAction(
                        create,
                        hasPharmacy,
                        host,
                        pharmacyFragment,
                        it
                    )
                }
                create.show()
            }
        }

        /**
         * With no pharmacy stored, the first button asks the host for a contact. With one stored,
         * it logs an event and dials the stored phone.
         */
        private fun handleDialogFirstAction(
            hasPharmacy: Boolean,
            host: CCHostActivity,
            pharmacyFragment: PharmacyFragment,
            dialog: AlertDialog,
            view: View?
        ) {
            if (!hasPharmacy) {
                // This callback runs after the user picks a contact. It builds an SCEPharmacy from
                // the contact's name and its first phone number; an empty phone list gives an
                // empty phone string.
                host.requestPhoneContacts(object : CCHostActivity.ContactResponder {
                    override fun onContactsSelected(contactName: String, phones: List<String>) {
                        try {
                            val localLocation = SCEPharmacy().apply {
                                name = contactName
                                phone = if (phones.isNotEmpty()) phones.first() else ""
                            }
                            // Saving comes before refresh so that loadPharmacy in updateViews sees
                            // the new entry and switches the row to the call/remove dialog. Any
                            // exception in this block is printed and swallowed, and if it is
                            // thrown before dismiss the dialog stays open.
                            host.savePharmacy(localLocation)
                            dialog.dismiss()
                            pharmacyFragment.firebaseEvent(
                                "update_meds",
                                "type" to host.getString(StringIds.update_meds_type),
                                "field" to host.getString(StringIds.update_meds_field)
                            )
                            refresh(pharmacyFragment)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } else {
                pharmacyFragment.firebaseEvent("call_pharmacy")
                val callAction = ACDialAction(host)
                // The phone is reloaded from the host at tap time rather than taken from
                // selectedPharmacy. A null load sets the phone to null.
                callAction.phone = host.loadPharmacy()?.phone
                callAction.execute()
                dialog.dismiss()
            }
        }

        /**
         * Hides the dialog first. With no pharmacy stored, it pushes CreatePharmacyFragment. With
         * one stored, it clears it and calls updateViews, so the row returns to the placeholder
         * text and the select dialog.
         */
        private fun handleDialogSecondAction(
            dialog: AlertDialog,
            hasPharmacy: Boolean,
            host: CCHostActivity,
            pharmacyFragment: PharmacyFragment,
            view: View?
        ) {
            dialog.hide()
            if (!hasPharmacy) {
                val createPharmacyFragment = CreatePharmacyFragment()
                host.navigateTo(createPharmacyFragment, NavAnimations(BaseFragment.NavMode.PUSH))
            } else {
                host.clearPharmacy()
                pharmacyFragment.updateViews()
            }
        }

        /**
         * Only the host is used: a tap on the row container asks it to reorder the back stack.
         */
        private fun onRowClicked(host: CCHostActivity, view: View?) {
            host.reorderBackStack()
        }
    }

    /**
     * Fixes the dialog contents and flag at the moment updateViews runs. Each updateViews call
     * sets a new listener on the row, replacing the old one.
     */
    private fun createDialogClickListener(
        dialogContents: DialogContents,
        hasPharmacy: Boolean
    ): View.OnClickListener {
        return View.OnClickListener { view: View? ->
            showPharmacyDialog(
                this,
                dialogContents,
                hasPharmacy,
                view
            )
        }
    }

    /**
     * Branches on the loaded pharmacy. For example, a stored pharmacy named "Main St" gives that
     * name in the selected color, a first button labelled with the call label followed by " Main
     * St", and a remove button. A null result gives the placeholder text and color plus the
     * contacts and create buttons.
     */
    private fun updateViews() {
        val host = ccHost
        if (host != null) {
            val pharmacy = host.loadPharmacy()
            selectedPharmacy = pharmacy
            if (pharmacy != null) {
                pharmacyNameView?.text = pharmacy.name
                pharmacyNameView?.setTextColor(ContextCompat.getColor(host, AppColors.pharmacy_selected_text))
                actionRow?.let {
                    val contents = DialogContents(
                        host.getString(StringIds.dialog_call_or_select_pharmacy),
                        "ion-md-call",
                        "ion-md-remove-circle",
                        "${host.getString(StringIds.call_pharmacy_label)} ${selectedPharmacy?.name}",
                        host.getString(StringIds.dialog_remove_pharmacy)
                    )
                    val onClickListener = createDialogClickListener(contents, true)
                    it.setOnClickListener(onClickListener)
                }
            } else {
                pharmacyNameView?.text = host.getString(StringIds.no_pharmacy_selected)
                pharmacyNameView?.setTextColor(ContextCompat.getColor(host, AppColors.pharmacy_placeholder_text))
                actionRow?.let {
                    val contents = DialogContents(
                        host.getString(StringIds.dialog_select_pharmacy),
                        "ion-md-contact",
                        "ion-md-remove-circle",
                        host.getString(StringIds.dialog_select_from_contacts),
                        host.getString(StringIds.dialog_create_contact)
                    )
                    val onClickListener = createDialogClickListener(contents, false)
                    it.setOnClickListener(onClickListener)
                }
            }
        }
    }

    /**
     * Calls super, then inflates fragment_pharmacy without attaching it to the container. Views
     * are bound only when ccHost is non-null; otherwise the layout is returned with all fields
     * unbound.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedState)
        val inflate = inflater.inflate(LayoutIds.fragment_pharmacy, container, false)
        ccHost?.let { host ->
            title = host.getString(StringIds.title_pharmacy)
            titleView = inflate.findViewById(ResIds.pharmacy_title)
            actionRow = inflate.findViewById(ResIds.action_row)
            pharmacyNameView = inflate.findViewById(ResIds.pharmacy_name)
            actionRowContainer = inflate.findViewById(ResIds.action_row_container)
            arrowIcon = inflate.findViewById(ResIds.arrow_icon)
            gridIcon = inflate.findViewById(ResIds.grid_icon)
            // Each icon TextView first gets the fontawesome typeface and then its glyph by name.
            // The typeface is null when the host has no iconTypefaces.
            gridIcon?.let { grid ->
                grid.typeface =
                    host.iconTypefaces?.getTypeface("fontawesome")
            }
            gridIcon?.let {
                it.text =
                    host.getIconGlyph(2000, "fa-th")
            }
            arrowIcon?.let {
                it.typeface =
                    host.iconTypefaces?.getTypeface("fontawesome")
            }
            arrowIcon?.let {
                it.text =
                    host.getIconGlyph(2000, "fa-angle-right")
            }
            actionRowContainer?.setOnClickListener { onRowClicked(host, it) }
        }
        return inflate
    }

    /**
     * Updating the header and the row on every resume means a pharmacy saved or cleared elsewhere,
     * such as in CreatePharmacyFragment, shows up on return.
     */
    override fun onResume() {
        super.onResume()
        val textView = titleView
        if (textView != null) {
            textView.text =
                (ccHost?.getString(StringIds.pharmacy_header))
        }
        updateViews()
    }
}
