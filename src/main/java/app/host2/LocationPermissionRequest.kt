/*
 * Holds a deferred location request. grant() fetches the location for the stored responder,
 * proceed() prompts for fine and coarse location, and cancel() reports that no location was found.
 */
package app.host2

import app.host2.CCHostActivity
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

// ----------------------------------------------------------------------------
// LocationPermissionRequest
// ----------------------------------------------------------------------------

internal class LocationPermissionRequest(
    target: CCHostActivity,
    private val responder: CCHostActivity.LocationResponder) : GrantableRequest
{
    // Weak reference: if the activity is gone, grant(), proceed() and cancel() simply do nothing.
    private val hostRef = WeakReference<CCHostActivity>(target)

    override fun grant() {
        val target = hostRef.get() ?: return
        target.fetchLocation(responder)
    }

    override fun proceed() {
        val target = hostRef.get() ?: return
        // Code 3 must match the location branch of onRequestPermissionsResult, which calls grant()
        // on this pending request when both permissions are granted.
        ActivityCompat.requestPermissions(target, locationPermissions, 3)
    }

    override fun cancel() {
        val target = hostRef.get() ?: return
        target.reportLocationNotFound()
    }
}
