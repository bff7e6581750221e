/*
 * Shows one tutorial page: it reads the title, message and image filename from the arguments
 * bundle that TutorialPager fills using the companion's keys, and puts them into the inflated page
 * layout. Missing arguments turn into empty strings, so the page still inflates and shows blank
 * text.
 */
package com.velvetro.acframework.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.host2.LayoutIds
import app.util.ImageUtil
import com.pelrolin.myach.R.id as ViewIds

open class TutorialPageFragment : Fragment() {

    /**
     * Argument keys shared with TutorialPager through the getters; the index and count entries are
     * written there but not read in this class.
     */
    companion object {
        private var indexKey = "idx"
        private var titleKey = "ttl"
        private var messageKey = "msg"
        private var imageKey = "img"
        private var countKey = "cnt"

        fun getCountKey() : String  {
            return countKey
        }

        fun getImageKey() : String  {
            return imageKey
        }

        fun getIndexKey() : String {
            return indexKey
        }

        fun getMessageKey() : String  {
            return messageKey
        }

        fun getTitleKey() : String {
            return titleKey
        }
    }
    /**
     * Image filenames are resolved under config/tutorial/; subclasses may override this to load
     * images another way.
     */
    protected open fun loadImage(ctx : Context, imgFilename: String, iv : ImageView) {
        val imgPath = "config/tutorial/$imgFilename"
        // Reads the image from filesDir, else from the app assets; a missing file leaves the view
        // empty.
        ImageUtil.setImage(ctx, imgPath, iv)
    }

    override fun onCreateView(inflater: LayoutInflater, container : ViewGroup?, bun: Bundle?) : View {
        super.onCreateView(inflater, container, bun)

        // get arguments
        val args = arguments
        val title = args?.getString(titleKey, "") ?: ""
        val message = args?.getString(messageKey, "") ?: ""
        val imageFilename = args?.getString(imageKey) ?: ""
        val view = inflater.inflate(LayoutIds.fragmentTutorialPage, container, false)

        // image
        val iv = view.findViewById<ImageView>(ViewIds.tutorialImage)
        loadImage(inflater.context, imageFilename, iv)


        // message
        val lb = view.findViewById<TextView>(ViewIds.tutorialMessage)
        lb.text = message

        // title
        val lbTitle = view.findViewById<TextView>(ViewIds.tutorialTitle)
        lbTitle.text = title
        // The title is shown in capitals with extra letter spacing, whatever the case of the
        // stored text.
        lbTitle.isAllCaps = true
        lbTitle.letterSpacing = .07f
        return view
    }

}
