/*
 * Stores one selected contact as three strings in the host activity's private "HostActivity"
 * preferences, with the text "EMPTY" marking no selection. saveSelection writes the contact id,
 * template id and label, clearSelection resets all three to "EMPTY", and the query methods read
 * them back. validateSelection ties the stored values to an ApiContentProvider and drops a
 * selection that is half set or that the provider cannot resolve.
 */
package app.util2

import android.content.Context
import app.dalvezo.content.ApiContentProvider
import app.host2.CCHostActivity

/*
 * Persists the selected contact and its view template as flat strings in the host's shared preferences.
 */
class ContactSelector(
        private var ccHost: CCHostActivity
) {

    fun clearSelection() {

        val hostSharedPreferences = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this class already see the cleared values.
        hostSharedPreferences
                .edit()
                .putString("SelectedContact", "EMPTY")
                .putString("SelectedContactTemplate", "EMPTY")
                .putString("SelectedContactLabel", "EMPTY")
                .apply()
    }

    fun getSelection(): SelectedContact {

        val hostSharedPreferences = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        // Missing keys read as "EMPTY" for both ids but as "Clinic" for the label, while a cleared
        // store holds "EMPTY" for the label too.
        val selected =
            SelectedContact(
                hostSharedPreferences.getString("SelectedContact", "EMPTY")
                , hostSharedPreferences.getString("SelectedContactTemplate", "EMPTY")
                , hostSharedPreferences.getString("SelectedContactLabel", "Clinic")
            )

        return selected
    }

    fun hasSelection(): Boolean {

        val hostSharedPreferences = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        val contact = hostSharedPreferences.getString("SelectedContact", "EMPTY")
        val template = hostSharedPreferences.getString("SelectedContactTemplate", "EMPTY")

        // Both ids must be set; a contact without a template counts as no selection.
        val result = (contact != "EMPTY" && template != "EMPTY")

        return result
    }

    fun isSelected(mContact: SelectedContact): Boolean {

        val contactId = mContact.contactId
        val templateId = mContact.templateId

        val hostSharedPreferences = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        val contact = hostSharedPreferences.getString("SelectedContact", "EMPTY")
        val template = hostSharedPreferences.getString("SelectedContactTemplate", "EMPTY")

        // The "EMPTY" checks stop a SelectedContact whose own ids are "EMPTY" from matching a
        // cleared store.
        val result = (contact != "EMPTY" && template != "EMPTY" && contact == contactId && template == templateId)

        return result
    }

    fun saveSelection(
            mContact: SelectedContact
    ) {

        val hostSharedPreferences = ccHost.getSharedPreferences("HostActivity", Context.MODE_PRIVATE)

        hostSharedPreferences
                .edit()
                .putString("SelectedContact", mContact.contactId)
                .putString("SelectedContactTemplate", mContact.templateId)
                .putString("SelectedContactLabel", mContact.label)
                .apply()
    }

    private fun matchesProvider(
            mContact: SelectedContact,
            mContentProvider: ApiContentProvider?
    ): Boolean {

        // With a null provider both lookups give null, so the stored selection is judged not to
        // match.
        val contact = mContentProvider?.getContact(mContact.contactId)
        val template = mContentProvider?.getContactViewTemplate(mContact.templateId) // can be null

        val result = (contact != null && template != null)

        return result
    }

    fun validateSelection(
            contentProvider: ApiContentProvider?
    ) {

        val selected = getSelection()

        // If PREFERENCES are in inconsistency state, fix them
        if (selected.contactId != null && selected.templateId == null
                || selected.contactId == null && selected.templateId != null) {

            // Clears when exactly one of the two ids is null, so the ids are always reset
            // together.
            clearSelection()
        }

        // If PREFERENCES are ok, but are invalid according to provider, fix them
        if (hasSelection() && !matchesProvider(getSelection(), contentProvider)) {
            // Reached only when both ids are set but the provider lacks the contact or the
            // template; the selection is read again first so an earlier clear is taken into
            // account.
            clearSelection()
        }

    }
}
