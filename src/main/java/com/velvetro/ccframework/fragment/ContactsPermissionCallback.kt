/*
 * Bridges a rationale dialog to the fragment. The fragment is held weakly, so a pending dialog
 * does not keep it alive, and both callbacks do nothing once it is gone.
 */
package com.velvetro.ccframework.fragment

import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class ContactsPermissionCallback(target: ContactFragment) : PermissionRequest {
    private val activityRef: WeakReference<ContactFragment> = WeakReference<ContactFragment>(target)

    override fun proceed() {
        val rawTarget = activityRef.get() ?: return
        // Requests the contacts permission with request code 0, the same code used by the direct
        // request path.
        rawTarget.requestPermissions(contactPermissions, 0)
    }

    override fun cancel() {
        val rawTarget = activityRef.get() ?: return
        rawTarget.showErrorToast()
    }
}
