/*
 * Renders the disclaimer template and reports the disclaimer screen name when started. Both
 * onAttach overloads keep the host only when it is a CCHostActivity; otherwise host stays null,
 * onStart reports nothing and getMustacheObject returns null.
 */
package app.miteren

import android.app.Activity
import android.content.Context
import app.host2.CCHostActivity
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.acframework.fragment.MustacheFragment
import com.velvetro.ccframework.mustache.DisclaimerObj

class DisclaimerFragment : MustacheFragment() {

    private var host : CCHostActivity? = null

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        acHost?.let {
            if (it is CCHostActivity)
                host = it
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        acHost?.let {
            if (it is CCHostActivity)
                host = it
        }
    }

    override fun onStart() {
        super.onStart()
        host?.let {
            it.setCurrentScreen(it.getString(StringIds.analytics_screen_disclaimer) ?: "DISCLAIMER_ERR")
        }
    }

    override fun getMustacheObject(): Any? {
        // The template object is built from the host, so nothing can be rendered before
        // attachment.
        return host?.let { DisclaimerObj(it) }
    }

    companion object
}
