/*
 * Mustache model for the care advice of the encounter's symptom topic, plus the menu and share
 * link labels, link targets and icon classes the template renders.
 */
package com.velvetro.ccframework.mustache

import app.host2.CCHostActivity
import app.R
import app.host.HostActivity
import com.velvetro.ccframework.renbetor.data.content.SCTopic

/**
 * MiteRenObj is the Mustache model for the care advice of the
 * current symptom topic.
 */

class MiteRenObj(mHost: HostActivity) : MustacheModel() {

    private var host: CCHostActivity ? = null
    private var topic: SCTopic? = null
    var title: String? = null
    var text: String? = null
    var footer: String? = null
    var menuTitle: String? = null
    var shareTitle: String? = null
    var href_share: String? = null
    var href_menu: String? = null
    var shareIcon: String? = null
    var menuIcon: String? = null

    init {
        host = mHost as? CCHostActivity
        val localeHelper = host?.getLocaleHelper()

        //get symptom topic for symptom title
        topic = localeHelper?.topics?.firstOrNull {
            // Without an encounter or a symptom topic the id falls back to "0"; if no topic has
            // that id, title and text stay null.
            it.id == (host?.getEncounter()?.findSymptomTopic()?.id ?: "0")
        }

        mustacheStyle = MiteRenStyle (host)
        title = topic?.advice?.title
        text = topic?.advice?.getAdjustedText()
        // Footer defaults to an empty string, unlike title and text, which stay null when no
        // advice is found.
        footer = topic?.advice?.footer ?: ""
        menuTitle = mHost.getString(R.string.main_menu_title)
        shareTitle = mHost.getString(R.string.share_title)
        href_share = "share"
        href_menu = "menu"
        shareIcon = "fa-share-square-o"
        menuIcon = "fa-th"
    }

    companion object {
        private const val TAG = "MiteRenObj"
    }
}
