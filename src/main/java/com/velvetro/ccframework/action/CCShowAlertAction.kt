/*
 * Shows a dialog built from alert data that the host's DalveZo source returns for the resource
 * key. execute looks the alert up and sets its title and message. Each alert button becomes a
 * dialog button whose click builds that button's action, logs a select_from_alert event and runs
 * the resolved action. A cancel button logs the same event and dismisses the dialog. It returns
 * false when resource is unset or no alert is found, and true once the dialog is shown.
 */
package com.velvetro.ccframework.action

import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import app.host2.CCHostActivity
import com.afollestad.materialdialogs.MaterialDialog

// -----------------------------------------------------------
// CCShowAlertAction class
//
// Parameters
// "resource" is the target alert data
// -----------------------------------------------------------
class CCShowAlertAction : CCAction {
    /**
     * Typed as CCHostActivity, so getDalveZo and logEvent are called without a cast.
     */
    protected var ccHost : CCHostActivity

    var resource: String? = null
    var style: String = ""
    constructor(ccHost: CCHostActivity) : super(ccHost, ACTION_TYPE_SHOW_ALERT) {
        this.ccHost = ccHost
    }

    override fun execute(): Boolean {
        if( resource == null) {
            return false
        }
        // A null DalveZo source is treated like an unknown resource: both yield null and return
        // false.
        val alert = ccHost.getDalveZo()?.getApiAlert( resource!!)
        if( alert == null) {
            return false
        }
        val dialogBuilder = MaterialDialog(ccHost)
        dialogBuilder.title(null, alert.title)
        dialogBuilder.message(null, alert.message)

        // The first alert button is the positive button, the second the neutral one.
        for ((index, element) in alert.ccButtons.withIndex()) {
            // The button's action is built only when it is clicked, so buttons that are never
            // pressed create nothing.
            val click: (MaterialDialog) -> Unit = { _ ->
                val buttonAction = element.makeCCAction(ccHost)
                val title = element.title
                ccHost.logEvent(
                    "select_from_alert",
                    "title" to alert.title,
                    "item" to (title ?: ""))
                buttonAction.getSubclassAction().execute()
            }
            // Example: buttons A and B become positive A and neutral B, while the negative slot
            // always holds the cancel title.
            if (index == 0) dialogBuilder.positiveButton(null, element.title, click)
            else dialogBuilder.neutralButton(null, element.title, click)
        }
        // Cancelling is logged under the same event name, with the cancel title as the item.
        dialogBuilder.negativeButton( null, alert.cancel_button_title ) {
            ccHost.logEvent(
                "select_from_alert",
                "title" to alert.title,
                "item" to alert.cancel_button_title )
            dialogBuilder.dismiss()
        }
        dialogBuilder.show()
        return true
    }
    companion object {
        const val ACTION_TYPE_SHOW_ALERT = "ccShowAlert"
        private const val TAG = "CCShowAlertAction"
    }
}
