/*
 * Shows a full-size dismiss layer whose click hides the host's main fragments; setHost must be
 * called before a click arrives, because with no host the click does nothing.
 */
package app.nav

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.host.HostActivity
import app.host2.LayoutIds

class DismissFragment : Fragment() {

    private var host: HostActivity? = null

    private fun handleDismissClick(view: View) {
        host?.hideMainFragments()
    }

    fun setHost(host: HostActivity) {
        this.host = host
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(LayoutIds.dismiss, container, false)
        // The whole root view is the click target, so a tap anywhere on it dismisses.
        rootView.setOnClickListener { handleDismissClick(it) }
        return rootView
    }


}
