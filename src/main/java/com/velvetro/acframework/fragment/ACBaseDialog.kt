/*
 * Gives dialog subclasses the hosting activity, kept only when it is a HostActivity, through
 * getAcHost. It also applies a frameless style taken from the app's DialogStyle.
 */
package com.velvetro.acframework.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.host.HostActivity
import com.pelrolin.myach.R.style as Styles

open class ACBaseDialog : DialogFragment() {

    private var acHost:HostActivity? = null
    protected fun getAcHost(): HostActivity? = acHost

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is HostActivity) {
            acHost = activity
        }
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        if (activity is HostActivity) {
            acHost = activity
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment reads its style when building the dialog, so it is set here in onCreate,
        // before that happens.
        setStyle(STYLE_NO_FRAME, Styles.DialogStyle)
    }
}
