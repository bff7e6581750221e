package com.velvetro.ccframework.mustache

import app.host2.CCHostActivity
import app.R
import app.host.HostActivity
import com.velvetro.ccframework.renbetor.data.content.SCSpecialTopic
import org.json.JSONException

class InitialDisclaimerObj @Throws(JSONException::class) constructor(acHost: HostActivity) : MustacheModel() {

    var copyright: String? = null
    private var host: CCHostActivity ?= null
    private var mTopic: SCSpecialTopic? = null
    var title: String? = null
    var text: String? = null

    init {
        host = acHost as? CCHostActivity
        // Everything, including the style, is set only when the host is a CCHostActivity;
        // otherwise all fields stay null.
        if (host != null){
            mustacheStyle = InitialDisclaimerStyle (host)
            val localeHelper = host?.getLocaleHelper()

            //get Special Topic
            mTopic = localeHelper?.loadInitialDisclaimer()

            //substitute Disclaimer Text for MDC version
            if (!host!!.isPediatric())
                // Replaces every case-sensitive occurrence of one resource string with another in
                // the topic's own text before the text is copied below.
                mTopic?.let { topic ->
                    topic.text = topic.text?.replace(
                        host!!.getString(R.string.mdc_initial_disclaimer_your),
                        host!!.getString(R.string.mdc_initial_disclaimer_you_or_your),
                        false)
                }

            title = mTopic?.title
            text = mTopic?.text
            copyright = mTopic?.copyright
        }
    }

}
