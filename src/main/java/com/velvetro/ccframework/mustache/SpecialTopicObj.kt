package com.velvetro.ccframework.mustache

import app.host2.CCHostActivity
import app.R
import app.host.HostActivity
import com.velvetro.ccframework.renbetor.data.content.SCDosage
import com.velvetro.ccframework.renbetor.data.content.SCImage
import com.velvetro.ccframework.renbetor.data.content.SCPAMTopic
import com.velvetro.ccframework.renbetor.data.content.SCSpecialTopic
import com.velvetro.ccframework.renbetor.data.content.SCTopic

/**
 * SpecialTopicObj is the Mustache model for a dosage, symptom causes, image,
 * special topic or PAM topic, chosen by type and looked up by resource id.
 */

class SpecialTopicObj(
    acHost: HostActivity,
    resource: String,
    type: String) : MustacheModel() {

    var title: String? = null
    var text: String? = null
    var imageref: String? = null
    var copyright: String? = null

    private var host: CCHostActivity? = null
    private var hyperlinkText: String? = null

    init {
        host = acHost as? CCHostActivity
        // Label of the tap hint that follows an image; read once and used only in the image
        // branch.
        hyperlinkText = host?.getString(R.string.ZOOM_HYPERLINK_TEXT)
        mustacheStyle = SpecialTopicStyle (host)

        // A type matching none of the constants leaves all four fields null.
        when (type) {

            MUSTACHE_ST_TYPE_DOSAGE -> {
                val localeHelper = host?.getLocaleHelper()

                //get Dosage topic
                val topic : SCDosage? = localeHelper?.dosageCache?.firstOrNull{
                    it.id == resource
                }

                text = topic?.text
                title = topic?.title
                copyright = topic?.copyright
                imageref = ""
            }

            MUSTACHE_ST_TYPE_CAUSES -> {
                val localeHelper = host?.getLocaleHelper()

                //get symptom topic
                val topic : SCTopic? = localeHelper?.topics?.firstOrNull{
                    it.id == resource
                }

                text = topic?.background
                title = ""
                copyright = ""
                imageref = ""
            }

            MUSTACHE_ST_TYPE_IMAGE -> {
                val localeHelper = host?.getLocaleHelper()

                //get Image
                val topic : SCImage? = localeHelper?.imagesList?.firstOrNull {
                    it.id  == resource
                }

                // A missing image leaves all four fields null, whereas the other branches set
                // imageref to an empty string.
                if (topic != null) {
                    text = topic.text
                    title = topic.title
                    copyright = topic.copyright
                    imageref = topic.imageref

                    // @formatter:off
                    if (imageref != null && imageref!!.isNotEmpty()) {
                        imageref = "<a href=\"zoom://" + topic.id + "?"
                            .plus(host?.getLocaleHelper()?.getLocalDrawableUrl(imageref!!))
                            .plus(topic.imageref)
                            .plus("\">")
                            .plus("\n<img width=\"50%\" src=\"")
                            .plus(host?.getLocaleHelper()?.getLocalDrawableUrl(imageref!!))
                            .plus(topic.imageref)
                            .plus("\" />")
                            .plus("</a>")
                            .plus("<p class=\"tap\"><a class=\"tap\" href=\"zoom://" + topic.id + "?")
                            .plus(host?.getLocaleHelper()?.getLocalDrawableUrl(imageref!!))
                            .plus(topic.imageref)
                            .plus("\">")
                            .plus(hyperlinkText)
                            .plus("</a></p>")
                    } else imageref = ""
                    // @formatter:on
                }
            }

            MUSTACHE_ST_TYPE_ST -> {
                val localeHelper = host?.getLocaleHelper()

                //get Special Topic
                val topic : SCSpecialTopic? = localeHelper?.specialTopics?.firstOrNull {
                    it.id  == resource
                }

                text = topic?.text
                title = topic?.title
                copyright = topic?.copyright
                imageref = ""
            }

            MUSTACHE_ST_TYPE_PAM -> {
                val localeHelper = host?.getLocaleHelper()

                //get PAM topic
                val topic : SCPAMTopic? = localeHelper?.pamTopics?.firstOrNull {
                    it.id  == resource
                }

                text = topic?.text
                title = topic?.title
                copyright = topic?.copyright
                imageref = ""
            }
        }
    }

    companion object {
        private const val TAG = "SpecialTopicObj"
        /**
         * Values callers pass as type to choose the lookup branch.
         */
        const val MUSTACHE_ST_TYPE_DOSAGE = "specialtopic-d"
        const val MUSTACHE_ST_TYPE_CAUSES = "specialtopic-c"
        const val MUSTACHE_ST_TYPE_IMAGE = "specialtopic-fa"
        const val MUSTACHE_ST_TYPE_ST = "specialtopic-st"
        const val MUSTACHE_ST_TYPE_PAM = "specialtopic-pam"
    }
}
