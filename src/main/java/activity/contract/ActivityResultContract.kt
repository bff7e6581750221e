/*
 * Maps typed input to a launch Intent and parses the returned code and Intent into typed output,
 * optionally answering immediately.
 */
package activity.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {

    class SynchronousResult<T>(val value: T)

    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? {
        return null
    }
}
