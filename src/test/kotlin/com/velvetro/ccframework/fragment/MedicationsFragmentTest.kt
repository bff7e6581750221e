/*
 * Robolectric tests of the medications module: health profiles, allergies, medication entries and
 * the pharmacy. Each test starts the host, opens the Medications tile and backs out of the
 * onboarding shown on a first visit. It then works the screens by typing into EditTexts and
 * clicking views. Results are checked by reloading SCEHealthProfileList and SCEPharmacy from app
 * storage after each step, so the assertions test what was saved rather than what a screen shows.
 * The pharmacy tests register a fake contacts provider and answer the permission request and the
 * contact picker by hand through Robolectric shadows.
 */
package com.velvetro.ccframework.fragment

import android.Manifest
import android.app.DatePickerDialog
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.menu.TileMenuFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile.Gender
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.renbetor.data.encounter.SCEPharmacy
import onboarding.ModularOnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MedicationsFragmentTest {
    /**
     * Returns the most recently shown fragment of type T; last() throws if none of that type is
     * shown.
     */
    private inline fun <reified T> HostActivity.top(): T = AppRun.shown(this).filterIsInstance<T>().last()

    /**
     * Every click is followed by AppRun.idle before the caller asserts anything.
     */
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); AppRun.idle() }

    /**
     * Only sets the text, with no click or idle, so the typed value is read when a save button is
     * pressed later.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Landing menu → Medications tile; the module onboarding, shown on a first visit, is closed with back. */
    private fun openMedications(host: HostActivity): View {
        // Row 4 of the main tile list opens Medications. The assertion below requires the
        // onboarding to appear first, so this helper only works on a first visit.
        AppRun.clickRow(host.top<TileMenuFragment>().requireView().findViewById(R.id.fragMenuMainRecyclerviewId), 4)
        assertTrue(AppRun.shown(host).any { it is ModularOnboardingFragment })
        host.onBackPressed(); AppRun.idle()
        return host.top<MedicationsFragment>().requireView()
    }

    /**
     * single() requires exactly one stored profile; zero or several profiles fail the test.
     */
    private fun profile() = SCEHealthProfileList().apply { load(AppRun.app) }.profiles.single()

    private fun meds() = profile().medications

    /**
     * Loads anew on each call, so values reflect storage at the moment of the call.
     */
    private fun pharmacy() = SCEPharmacy().apply { load(AppRun.app) }

    @Test
    fun medicationIsAddedEditedDeletedAndCallsThePharmacy() {
        // Seeds a stored pharmacy so the call button later has a phone number to dial.
        AppRun.writeFile("userdata/pharmacy.json", """{"name":"Corner","phone":"555-0100"}""")
        val host = AppRun.startHost()
        val list = openMedications(host)
        list.click(R.id.add_profile_button)
        val newProfile = host.top<HealthProfileEditFragment>().requireView()
        newProfile.type(R.id.nameField, "Ann")
        newProfile.click(R.id.birthdateLayout)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        newProfile.click(R.id.genderFemale)
        newProfile.click(R.id.saveButton)
        assertEquals(listOf("Ann", Gender.FEMALE), profile().let { listOf(it.name, it.gender) })
        // The only profile sits at row 0, and clicking it opens the allergies screen.
        AppRun.clickRow(list.findViewById(R.id.meds_profile_list), 0)
        // Pressing add after typing allergies saves them to the profile and opens a medication
        // form, which is the next top fragment.
        host.top<MedsAllergiesFragment>().requireView().apply { type(R.id.allergies_edit, "peanuts") }.click(R.id.add_button)
        assertEquals("peanuts", profile().allergies)
        var form = host.top<MedicationEditFragment>().requireView()
        listOf(R.id.edit_med_name to "Ibuprofen", R.id.edit_med_dosage to "1 tab", R.id.edit_med_strength to "200 mg",
            R.id.edit_med_frequency to "daily", R.id.edit_med_rx_number to "RX1", R.id.edit_med_notes to "food").forEach { form.type(it.first, it.second) }
        form.click(R.id.button_save)
        assertEquals(listOf("Ibuprofen", "1 tab", "200 mg", "daily", "RX1", "food"),
            meds().single().let { listOf(it.name, it.dosage, it.strength, it.frequency, it.rx_number, it.notes) })
        // Saving the same form again updates the one medication instead of adding a second, which
        // single() below would reject.
        form.type(R.id.edit_med_notes, "with food")
        form.click(R.id.button_save)
        assertEquals("with food", meds().single().notes)

        // Going back and reopening the row from the medication list checks that the stored fields
        // are loaded into the form.
        host.onBackPressed(); AppRun.idle()
        AppRun.clickRow(host.top<MedsAllergiesFragment>().requireView().findViewById(R.id.medication_list), 0)
        form = host.top<MedicationEditFragment>().requireView()
        assertEquals("Ibuprofen", form.findViewById<EditText>(R.id.edit_med_name).text.toString())
        form.type(R.id.edit_med_dosage, "2 tabs")
        form.click(R.id.button_save)
        assertEquals("2 tabs", meds().single().dosage)

        // Dials the phone number from the pharmacy.json seeded at the start of the test.
        form.click(R.id.button_call_pharmacy)
        assertEquals("tel:555-0100", shadowOf(host).nextStartedActivity.data.toString())

        // Delete asks for confirmation, and the medication is removed only after the dialog's
        // positive button is pressed.
        form.click(R.id.button_delete)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        AppRun.idle()
        assertTrue(meds().isEmpty())
    }

    /** The phone's contacts: 7 with one number, 8 with none. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * A query on the phone-number URI returns one NUMBER row only when the single selection
         * argument is "7" (single() throws on more than one). Any other URI is treated as a
         * contact lookup keyed by its last path segment: "7" yields a row with HAS_PHONE_NUMBER 1,
         * and every other id yields contact 8 with 0.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()))
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { if (a?.single() == "7") addRow(arrayOf("555-0199")) }
            else MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER))
                .apply { if (uri.lastPathSegment == "7") addRow(arrayOf("7", "Main St Pharmacy", "1")) else addRow(arrayOf("8", "Walk-in", "0")) }
        /**
         * Read-only fake: getType, insert, delete and update change nothing and return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Opens the pharmacy row's dialog and presses one button. With no pharmacy set, the tests use
     * button1 to pick from contacts and button2 to enter one by hand. With a pharmacy set, button1
     * calls it and button2 clears it.
     */
    private fun pharmacyDialogButton(page: View, button: Int) {
        page.click(R.id.action_row)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(button).performClick()
        AppRun.idle()
    }

    private fun openPharmacy(): Pair<HostActivity, View> {
        // Registers the fake provider under the contacts authority before the host starts, so the
        // app's contact queries reach it.
        Robolectric.buildContentProvider(Contacts::class.java).create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        val host = AppRun.startHost()
        openMedications(host).click(R.id.meds_row)
        return host to host.top<PharmacyFragment>().requireView()
    }

    /** "Select from contacts"; a permission prompt, if shown, is answered [granted] or not. Returns the picker's request. */
    private fun askContacts(host: HostActivity, page: View, granted: Boolean = true): ShadowActivity.IntentForResult? {
        // Keeps the last permission request so that a new one can be told apart by identity below.
        val asked = shadowOf(host).lastRequestedPermission
        pharmacyDialogButton(page, R.id.dialog_button1)
        // Reference comparison: a different request object means the app asked for READ_CONTACTS
        // just now. When the permission is already granted no request is made and this block is
        // skipped.
        if (shadowOf(host).lastRequestedPermission !== asked) {
            assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(host).lastRequestedPermission.requestedPermissions.single())
            if (granted) shadowOf(AppRun.app).grantPermissions(Manifest.permission.READ_CONTACTS)
            // The result is delivered to the host by hand with request code 2. Granting happens
            // first, so a permission check made inside the callback sees the new state.
            host.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_CONTACTS),
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        }
        // Pulls started activities until one has ACTION_PICK. Returns null when the sequence runs
        // dry, as after a denial.
        return generateSequence { shadowOf(host).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_PICK }
    }

    private fun pickContact(host: HostActivity, pick: ShadowActivity.IntentForResult, result: Int, id: String) {
        // Returns a result whose data is the contact content URI plus id; the fake provider picks
        // its row from that last path segment.
        shadowOf(host).receiveResult(pick.intent, result, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)))
        AppRun.idle()
    }

    @Test
    fun pharmacyIsChosenFromContactsCalledClearedAndEnteredByHand() {
        val (host, page) = openPharmacy()
        val pick = askContacts(host, page)!!
        assertEquals(listOf(Intent.ACTION_PICK, 5), listOf(pick.intent.action, pick.requestCode))
        pickContact(host, pick, Activity.RESULT_OK, "7")
        // Picking contact 7 stores both its display name and its one phone number.
        assertEquals(listOf("Main St Pharmacy", "555-0199"), pharmacy().let { listOf(it.name, it.phone) })
        assertEquals("Main St Pharmacy", page.findViewById<TextView>(R.id.pharmacy_name).text.toString())

        pharmacyDialogButton(page, R.id.dialog_button1)
        assertEquals("tel:555-0199", shadowOf(host).nextStartedActivity.data.toString())
        // With a pharmacy set, the second button clears it, and the name then reads back as an
        // empty string.
        pharmacyDialogButton(page, R.id.dialog_button2)
        assertEquals("", pharmacy().name)

        // With no pharmacy set, the same second button now opens the form for entering one by
        // hand.
        pharmacyDialogButton(page, R.id.dialog_button2)
        val create = host.top<CreatePharmacyFragment>().requireView()
        create.type(R.id.name_edit, "Corner")
        create.type(R.id.phone_edit, "5550100")
        create.click(R.id.next_button)
        assertEquals("Corner", pharmacy().name)
        assertEquals("Corner", host.top<PharmacyFragment>().requireView().findViewById<TextView>(R.id.pharmacy_name).text.toString())
    }

    @Test
    fun contactsDeniedCancelledOrWithoutNumber() {
        val (host, page) = openPharmacy()
        // When permission is denied, no picker is started and an error toast is shown.
        assertNull(askContacts(host, page, false))
        assertEquals(AppRun.app.getString(R.string.errorMessage), ShadowToast.getTextOfLatestToast())
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.READ_CONTACTS) // later, in the phone's settings
        val pick = askContacts(host, page)!!
        // A cancelled pick leaves the pharmacy unset.
        pickContact(host, pick, Activity.RESULT_CANCELED, "7")
        assertEquals("", pharmacy().name)
        // Contact 8 has no phone number, so its name is saved with an empty phone.
        pickContact(host, askContacts(host, page)!!, Activity.RESULT_OK, "8")
        assertEquals(listOf("Walk-in", ""), pharmacy().let { listOf(it.name, it.phone) })
    }

    @Test
    fun blankMedicationNameMissingPharmacyAndBlankPharmacyPhoneAreRefused() {
        // Seeds one complete profile, so the test goes straight to its medications without
        // creating a profile.
        AppRun.writeFile("userdata/profiles.json", """{"profiles":[{"id":"p1","name":"Ann","complete":true,"year":2015,"month":4,"day":9}]}""")
        val host = AppRun.startHost()
        AppRun.clickRow(openMedications(host).findViewById(R.id.meds_profile_list), 0)
        host.top<MedsAllergiesFragment>().requireView().click(R.id.add_button)
        val form = host.top<MedicationEditFragment>().requireView()
        // A whitespace-only name counts as blank, so the save is refused with a toast.
        form.type(R.id.edit_med_name, "  ")
        form.type(R.id.edit_med_dosage, "1 tab")
        form.click(R.id.button_save)
        assertEquals(AppRun.app.getString(R.string.toast_enter_med_name), ShadowToast.getTextOfLatestToast())
        assertTrue(meds().isEmpty())
        // No pharmacy is stored in this test, so the call shows a toast and starts no activity.
        form.click(R.id.button_call_pharmacy)
        assertEquals(AppRun.app.getString(R.string.toast_no_pharmacy), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(host).nextStartedActivity)

        // Two backs leave the medication form and then the allergies screen, returning to the
        // medications list.
        host.onBackPressed(); host.onBackPressed(); AppRun.idle()
        host.top<MedicationsFragment>().requireView().click(R.id.meds_row)
        pharmacyDialogButton(host.top<PharmacyFragment>().requireView(), R.id.dialog_button2)
        val create = host.top<CreatePharmacyFragment>().requireView()
        create.type(R.id.name_edit, "Corner")
        // A blank phone refuses the save even though a name was given, and no pharmacy is stored.
        create.type(R.id.phone_edit, " ")
        create.click(R.id.next_button)
        assertEquals(AppRun.app.getString(R.string.please_enter_valid_name_number), ShadowToast.getTextOfLatestToast())
        assertEquals("", pharmacy().name)
    }
}
