/*
 * Robolectric tests of the health profile screens reached from the landing menu's Health Profiles
 * tile. They cover create, edit, delete, name validation, completing an incomplete stored profile,
 * and the doctor details page. Forms are filled by setting EditText text, clicking gender and save
 * views and confirming a DatePickerDialog. Saved state is read back by loading
 * SCEHealthProfileList from app storage. Profiles are seeded by writing userdata/profiles.json
 * before the host starts, and one test starts a second host to show data comes from storage.
 */
package com.velvetro.ccframework.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Switch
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
import com.velvetro.ccframework.renbetor.data.encounter.SCEProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    /**
     * Returns the most recently shown fragment of type T; last() throws if none is shown.
     */
    private inline fun <reified T> HostActivity.top(): T = AppRun.shown(this).filterIsInstance<T>().last()

    /** Landing menu → Health Profiles tile → the list → "add profile". */
    private fun openNewProfile(host: HostActivity): View {
        // Row 3 of the main tile list opens the profiles list.
        AppRun.clickRow(host.top<TileMenuFragment>().requireView().findViewById(R.id.fragMenuMainRecyclerviewId), 3)
        host.top<ProfilesFragment>().requireView().findViewById<View>(R.id.add_profile_button).performClick()
        AppRun.idle()
        return host.top<ProfileFragment>().requireView()
    }

    private fun View.click(id: Int) { findViewById<View>(id).performClick(); AppRun.idle() }

    private fun pickBirthdate(form: View, year: Int, month: Int, day: Int) {
        // Sets the date on the picker and then presses OK. The first test shows the stored month
        // equals the value passed here (4 in, 4 stored).
        form.click(R.id.birthdate_layout)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Loads anew from storage on each call.
     */
    private fun stored() = SCEHealthProfileList().apply { load(AppRun.app) }.profiles

    @Test
    fun profileIsAddedEditedShownAfterRestartAndDeleted() {
        var host = AppRun.startHost()
        var form = openNewProfile(host)
        form.findViewById<EditText>(R.id.name_edit_text).setText("Ann")
        pickBirthdate(form, 2015, 4, 9)
        form.click(R.id.gender_female)
        form.findViewById<Switch>(R.id.self_switch).isChecked = true
        form.click(R.id.save_button)
        val added = stored().single()
        assertEquals(listOf("Ann", Gender.FEMALE, true, 2015, 4, 9), listOf(added.name, added.gender, added.isSelf, added.year, added.month, added.day))

        // Saving the same form again edits the existing profile, so single() still finds exactly
        // one.
        form.findViewById<EditText>(R.id.name_edit_text).setText("Anna")
        form.click(R.id.gender_any)
        form.click(R.id.save_button)
        assertEquals(listOf("Anna", Gender.ANY), stored().single().let { listOf(it.name, it.gender) })
        // Back returns to the list, whose adapter then holds the one profile.
        host.onBackPressed(); AppRun.idle()
        val list = host.top<ProfilesFragment>().requireView().findViewById<RecyclerView>(R.id.profiles_recycler)
        assertEquals(1, list.adapter!!.itemCount)

        // A second host start has to load the profile from storage into a new activity.
        host = AppRun.startHost()
        AppRun.clickRow(host.top<TileMenuFragment>().requireView().findViewById(R.id.fragMenuMainRecyclerviewId), 3)
        val rows = host.top<ProfilesFragment>().requireView().findViewById<RecyclerView>(R.id.profiles_recycler)
        AppRun.clickRow(rows, 0)
        form = host.top<ProfileFragment>().requireView()
        assertEquals("Anna", form.findViewById<EditText>(R.id.name_edit_text).text.toString())
        // Deleting needs the MaterialDialog's positive button. Afterwards storage is empty and no
        // profile form remains among the shown fragments.
        form.click(R.id.delete_layout)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        AppRun.idle()
        assertTrue(stored().isEmpty())
        assertFalse(AppRun.shown(host).any { it is ProfileFragment })
    }

    @Test
    fun emptyNameIsRefusedAndNothingIsStored() {
        val host = AppRun.startHost()
        val form = openNewProfile(host)
        AppRun.screenTexts(host) // lays the form out: the name field starts after its label
        assertTrue(form.findViewById<View>(R.id.name_edit_text).left >= form.findViewById<View>(R.id.name_label).right)
        // A whitespace-only name fails validation. The valid birthdate keeps its own error hidden,
        // so only the name error shows.
        form.findViewById<EditText>(R.id.name_edit_text).setText("   ")
        pickBirthdate(form, 2015, 4, 9)
        form.click(R.id.gender_male)
        form.click(R.id.save_button)
        assertEquals(View.VISIBLE, form.findViewById<TextView>(R.id.name_error).visibility)
        assertEquals(View.GONE, form.findViewById<TextView>(R.id.birthdate_error).visibility)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun incompleteProfileOpensAsNewAndIsCompletedInPlace() {
        // Seeds an incomplete profile that holds one medication. The assertions show the form
        // opens it like a new one, without delete, yet saving keeps its id and medications.
        AppRun.writeFile("userdata/profiles.json", """{"profiles":[{"id":"p9","name":"Bob","complete":false,"year":1850,"month":1,"day":1,"medications":[{"id":"m1","name":"Ibuprofen"}]}]}""")
        val host = AppRun.startHost()
        AppRun.clickRow(host.top<TileMenuFragment>().requireView().findViewById(R.id.fragMenuMainRecyclerviewId), 3)
        AppRun.clickRow(host.top<ProfilesFragment>().requireView().findViewById(R.id.profiles_recycler), 0)
        val form = host.top<ProfileFragment>().requireView()
        // The delete row is hidden while the profile is incomplete and becomes visible once saving
        // completes it.
        assertEquals(View.GONE, form.findViewById<View>(R.id.delete_layout).visibility)
        assertEquals("Bob", form.findViewById<EditText>(R.id.name_edit_text).text.toString())
        form.findViewById<EditText>(R.id.name_edit_text).setText("Rob")
        pickBirthdate(form, 1990, 0, 2)
        form.click(R.id.gender_male)
        form.click(R.id.save_button)
        val bob = stored().single()
        // Completed in place: same id, the new name, isComplete true, the chosen gender, and the
        // earlier medication still attached.
        assertEquals(listOf("p9", "Rob", true, Gender.MALE, listOf("Ibuprofen")), listOf(bob.id, bob.name, bob.isComplete, bob.gender, bob.medications.map { it.name }))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.delete_layout).visibility)
    }

    /**
     * single() assumes the one seeded profile.
     */
    private fun providers() = SCEHealthProfileList().apply { load(AppRun.app) }.profiles.single().providers

    /** Profile details: a primary care doctor entered by hand, called and removed. */
    @Test
    fun doctorIsEnteredByHandCalledAndRemoved() {
        AppRun.writeFile("userdata/profiles.json", """{"profiles":[{"id":"p1","name":"Ann","complete":true,"year":2015,"month":4,"day":9,"gender":"Female"}]}""")
        val host = AppRun.startHost()
        AppRun.clickRow(host.top<TileMenuFragment>().requireView().findViewById(R.id.fragMenuMainRecyclerviewId), 3)
        AppRun.clickRow(host.top<ProfilesFragment>().requireView().findViewById(R.id.profiles_recycler), 0)
        // The details row opens the doctors page.
        host.top<ProfileFragment>().requireView().click(R.id.details_layout)
        val page = host.top<DoctorsFragment>().requireView()
        page.click(R.id.primaryCareRow)
        // With no primary care doctor set, dialogButton2 opens hand entry. Once one is set, the
        // later steps show dialogButton1 calls the doctor and dialogButton2 removes it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialogButton2).performClick(); AppRun.idle()
        val form = host.top<ProviderEditFragment>().requireView()
        form.findViewById<EditText>(R.id.name_edit).setText("Dr Lee")
        // Stored as typed; the call below dials it as 555-0111, so the number is hyphenated
        // somewhere before the dial intent is built.
        form.findViewById<EditText>(R.id.phone_edit).setText("5550111")
        form.click(R.id.save_button)
        // A doctor entered from the primary care row is saved with type PRIMARYCARE.
        assertEquals(listOf(SCEProvider.ProviderType.PRIMARYCARE, "Dr Lee"), providers().single().let { listOf(it.type, it.name) })
        val back = host.top<DoctorsFragment>().requireView()
        assertEquals("Dr Lee", back.findViewById<TextView>(R.id.primaryCareName).text.toString())
        back.click(R.id.primaryCareRow)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialogButton1).performClick(); AppRun.idle()
        assertEquals("tel:555-0111", shadowOf(host).nextStartedActivity.data.toString())
        back.click(R.id.primaryCareRow)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialogButton2).performClick(); AppRun.idle()
        assertTrue(providers().isEmpty())
    }
}
