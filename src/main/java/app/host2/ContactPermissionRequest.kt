/*
 * Holds a deferred read-contacts request. grant() opens the contact picker for the stored
 * responder, proceed() asks the system with request code 2, which onRequestPermissionsResult
 * routes to the read-contacts branch, and cancel() shows the location warning.
 */
package app.host2

import app.host2.CCHostActivity
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

// ----------------------------------------------------------------------------
// ContactPermissionRequest
// ----------------------------------------------------------------------------

internal class ContactPermissionRequest(
    target: CCHostActivity,
    private val responder: CCHostActivity.ContactResponder) : GrantableRequest
{
    // Weak, so a request held after the activity is gone does nothing.
    private val hostRef = WeakReference<CCHostActivity>(target)

    override fun grant() {
        val target = hostRef.get() ?: return
        target.pickContact(responder)
    }

    override fun proceed() {
        val target = hostRef.get() ?: return
        ActivityCompat.requestPermissions(target, readContactsPermissions, 2)
    }

    override fun cancel() {
        val target = hostRef.get() ?: return
        target.showLocationWarning()
    }
}
