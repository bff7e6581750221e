package app.host2

import app.host2.CCHostActivity
import androidx.core.app.ActivityCompat
import com.velvetro.cfframework.model.CFFacility
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

val writeContactsPermissions = arrayOf("android.permission.WRITE_CONTACTS")
val readContactsPermissions = arrayOf("android.permission.READ_CONTACTS")
val locationPermissions = arrayOf("android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION")

/**
 * One slot per request code; a new request of the same kind overwrites the previous one, and the
 * result handler clears the slot after use.
 */
private var pendingFacilityRequest: GrantableRequest? = null
private var pendingContactRequest : GrantableRequest? = null
private var pendingLocationRequest: GrantableRequest? = null

fun CCHostActivity.requestFacility(mFacility: CFFacility)
{
    // Already granted: act at once and store no pending request.
    if (PermissionUtils.hasSelfPermissions(this, *writeContactsPermissions))
        addFacilityToContacts(mFacility)
    else {
        // Stored before asking so the result callback can run grant() once the user grants.
        pendingFacilityRequest = FacilityPermissionRequest(this, mFacility)
        // When the rationale is to be shown a confirmation dialog comes first and drives proceed() or
        // cancel(); otherwise the system prompt is requested directly.
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *writeContactsPermissions))
            pendingFacilityRequest?.let { showConfirmDialog(it) }
        else
            ActivityCompat.requestPermissions(this, writeContactsPermissions, 1)
    }
}

fun CCHostActivity.requestContacts(responder: CCHostActivity.ContactResponder) {
    if (PermissionUtils.hasSelfPermissions(this, *readContactsPermissions))
        pickContact(responder)
    else {
        pendingContactRequest = ContactPermissionRequest(this, responder)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *readContactsPermissions))
            pendingContactRequest?.let { showSecondConfirmDialog(it) }
        else
            ActivityCompat.requestPermissions(this, readContactsPermissions, 2)
    }
}

fun CCHostActivity.requestLocation(responder: CCHostActivity.LocationResponder) {
    if (PermissionUtils.hasSelfPermissions(this, *locationPermissions))
        fetchLocation(responder)
    else {
        pendingLocationRequest = LocationPermissionRequest(this, responder)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *locationPermissions))
            pendingLocationRequest?.let { showThirdConfirmDialog(it) }
        else
            ActivityCompat.requestPermissions(this, locationPermissions, 3)
    }
}

/**
 * Each branch runs the pending action only on grant, picks a message by shouldShowRequestPermissionRationale on denial, then
 * always clears the slot so a stale request cannot run on a later result.
 */
fun CCHostActivity.onRequestPermissionsResult(
                                    requestCode:  Int,
                                    grantResults: IntArray)
{
    when (requestCode) {
        // location
        3 -> {
            // A null pending request, for example after process recreation, means a grant does
            // nothing.
            if (PermissionUtils.verifyPermissions(*grantResults))
                pendingLocationRequest?.grant()
            else {
                // The "Retry" variant is chosen when no rationale is to be shown for the denied permissions.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *locationPermissions))
                    reportLocationNotFoundRetry()
                else
                    reportLocationNotFound()
            }
            pendingLocationRequest = null
        }

        // read contacts
        2 -> {
            if (PermissionUtils.verifyPermissions(*grantResults))
                pendingContactRequest?.grant()
            else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *readContactsPermissions))
                    showErrorToast()
                else
                    showLocationWarning()
            }
            pendingContactRequest = null
        }

        // write contacts
        1 -> {
            if (PermissionUtils.verifyPermissions(*grantResults))
                pendingFacilityRequest?.grant()
            else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *writeContactsPermissions))
                    reportLocationUnavailableRetry()
                else
                    reportLocationUnavailable()
            }
            pendingFacilityRequest = null
        }
    }
}
