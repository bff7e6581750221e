/*
 * Holds a deferred write-contacts request. grant() adds the stored facility to contacts, proceed()
 * asks the system with request code 1, which onRequestPermissionsResult handles, and cancel()
 * reports the location as unavailable.
 */
package app.host2

import app.host2.CCHostActivity
import androidx.core.app.ActivityCompat
import com.velvetro.cfframework.model.CFFacility
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

// ----------------------------------------------------------------------------
// FacilityPermissionRequest
// ----------------------------------------------------------------------------

internal class FacilityPermissionRequest(
    target: CCHostActivity,
    private val mFacility: CFFacility) : GrantableRequest
{
    // Weak, so a pending request never keeps a destroyed activity alive; each method returns early
    // once it is cleared.
    private val hostRef = WeakReference<CCHostActivity>(target)

    override fun grant() {
        val target = hostRef.get() ?: return
        target.addFacilityToContacts(mFacility)
    }

    override fun proceed() {
        val target = hostRef.get() ?: return
        ActivityCompat.requestPermissions(target, writeContactsPermissions, 1)
    }

    override fun cancel() {
        val target = hostRef.get() ?: return
        target.reportLocationUnavailable()
    }
}
