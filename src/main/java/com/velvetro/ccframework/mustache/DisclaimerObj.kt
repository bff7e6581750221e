package com.velvetro.ccframework.mustache

import app.host2.CCHostActivity
import app.host.HostActivity
import com.velvetro.ccframework.renbetor.data.content.SCSpecialTopic
import org.json.JSONException

/**
 * DisclaimerObj is the Mustache model for the disclaimer special topic.
 */

class DisclaimerObj @Throws(JSONException::class) constructor(mHost: HostActivity) : MustacheModel() {

    private var host: CCHostActivity ? = null
    private var mTopic: SCSpecialTopic? = null
    var title: String? = null
    var text: String? = null
    var copyright: String? = null

    init {
        // A host that is not a CCHostActivity becomes null here, so the style logs an error and
        // all three text fields stay null.
        host = mHost as? CCHostActivity
        mustacheStyle = DisclaimerStyle (host)
        val localeHelper = host?.getLocaleHelper()

        //get disclaimer
        mTopic = localeHelper?.loadSpecialTopicDisclaimer()
        title = mTopic?.title
        text = mTopic?.text
        copyright = mTopic?.copyright
    }

    companion object {
        private const val TAG = "DisclaimerObj"
    }
}
