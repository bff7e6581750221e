/*
 * Base for screens shown inside HostActivity. It keeps the host after attach and takes its title
 * from showViewAction, both when the action is set and again in onCreateView. On resume it shows
 * the header and the title unless the screen is presented or an overlay. Small helpers send
 * analytics events, toasts and close requests to the host, and each does nothing when no host is
 * attached.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.velvetro.acframework.data.action.ACShowViewAction
import app.host.HostActivity

open class BaseFragment : Fragment() {

    enum class NavMode {
        ROOT,
        PUSH,
        PRESENT,
        PRESENT_OVERLAY
    }

    private val backstackTag: String
    /**
     * New fragments default to PUSH; only PRESENT_OVERLAY changes what onResume does.
     */
    var navMode = NavMode.PUSH
    var stackId = -1

    protected var acHost: HostActivity? = null
    var title = ""

    var showViewAction: ACShowViewAction? = null
        set(value) {
            field = value
            try {
                // A null title on the action leaves the current title alone.
                if (value?.title != null) {
                    title = value.title?:""
                }
            }
            catch(ex:NullPointerException) {
                ex.printStackTrace()
            }
        }

    init {
        backstackTag = "ACBaseFragment"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity is HostActivity) {
            acHost = activity as HostActivity
        }
        Log.d(getBackstackTag(), "onAttach(Context)::")
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if (activity is HostActivity) {
            acHost = activity as HostActivity
        }
        Log.d(getBackstackTag(), "onAttach(Activity)::")
    }

    override fun onResume() {
        super.onResume()
        // A "present" action or an overlay leaves the host's header and toolbar untouched.
        if (showViewAction?.mode != "present"
            && navMode != NavMode.PRESENT_OVERLAY) {
            acHost?.setHeaderVisible(true)
            // An empty title keeps whatever the toolbar already shows.
            if (title.isNotEmpty()) {
                acHost?.setToolbarTitle(title)
            }
        }
    }

    /**
     * Subclasses override this to change the tag used in every log line here.
     */
    open fun getBackstackTag():String = backstackTag

    /**
     * @return true if ok to go back
     */
    fun onBackPressed():Boolean {
        // Always allows going back; nothing in this class vetoes it.
        return true
    }

    /**
     * sub-classes must write their own
     */
    open fun reload() {
        Log.e(getBackstackTag(), "Must override ACBaseFragment.reload() in subclassed fragment!")
    }

    fun close() {
        // Closing goes through the host's back handling, so it does nothing while no host is
        // attached.
        acHost?.onBackPressed()
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedState:Bundle?):View? {
        val v = super.onCreateView(inflater, container, savedState)
        if (showViewAction != null) {
            // This overwrites any title assigned directly, using the action's title or an empty
            // string when the action has none.
            title = showViewAction?.title?:""
        }
        return v
    }

    protected fun analyticsScreenView(title:String) {
        acHost?.setCurrentScreen(title)
    }

    protected fun analyticsEvent(category:String, action:String, label:String) {
        // The host receives the action and label as pairs keyed "action" and "label".
        acHost?.logEvent(category, "action" to action, "label" to label)
    }

    /**
     * @param text to put in
     */
    protected fun toast(text:String) {
        // Needs both a host and an added fragment; otherwise the text only reaches the error log.
        if(acHost != null && isAdded) {
            Toast.makeText(acHost, text, Toast.LENGTH_LONG).show()
        }
        else
            Log.e(getBackstackTag(), "toast():: Cannot create toast null host:${text}")
    }

    companion object {
        const val TAG = "ACBAseFragment"
    }
}
