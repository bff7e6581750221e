/*
 * Requests a set of runtime permissions: createIntent packs the names into a request Intent,
 * getSynchronousResult answers at once when nothing needs asking, and parseResult pairs the
 * returned names with their grant results.
 */
package activity.contract

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    companion object {
        /**
         * Kept in the companion so the request Intent can be built without a contract instance;
         * the instance override delegates here.
         */
        fun createIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return Companion.createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request needs no dialog, so it resolves at once to an empty map.
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }
        // A result is only available right away when every permission is already granted
        val allGranted = input.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == 0
        }
        if (!allGranted) {
            // Null tells the caller there is no ready answer and the Intent must be launched.
            return null
        }
        return SynchronousResult(input.associate { it to true })
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // -1 is RESULT_OK; a cancelled or failed request yields an empty map.
        if (resultCode != -1) {
            return emptyMap()
        }
        if (intent == null) {
            return emptyMap()
        }
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults != null && permissions != null) {
            // A result of 0 is PERMISSION_GRANTED; zip stops at the shorter list, so three names
            // with two results give a two-entry map.
            val granted = grantResults.map { result -> result == 0 }
            return permissions.filterNotNull().zip(granted).toMap()
        }
        return emptyMap()
    }
}
