/*
 * Saves to contacts at once if the permission is held. Otherwise it shows a rationale dialog that
 * can continue the request, or requests the permission directly.
 */
package com.velvetro.ccframework.fragment

import permissions.dispatcher.PermissionUtils

internal val contactPermissions = arrayOf("android.permission.WRITE_CONTACTS")

internal fun ContactFragment.requestContactsPermission() {
    val trackedActivity = requireActivity()
    if (PermissionUtils.hasSelfPermissions(trackedActivity, *contactPermissions)){
        saveToContacts()
    }else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *contactPermissions)){
            // The dialog gets a callback whose proceed() repeats the request and whose cancel()
            // shows the error toast.
            showConfirmDialog(ContactsPermissionCallback(this))
        }else{
            requestPermissions(contactPermissions, 0)
        }
    }
}
