/*
 * Holds the list of tutorial pages and builds a new page fragment for each index on demand,
 * packing that page's title, message, image name and the total count into its arguments.
 * OnboardingFragment calls it each time a page is selected, so no fragment is reused.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.host.HostActivity
import com.velvetro.acframework.data.ACViewPage

open class TutorialPager(private val host: HostActivity, tutorial: List<ACViewPage>) {

    private var pages: List<ACViewPage> = tutorial

    fun getCount() : Int {
        return pages.size
    }

    protected open fun newPageFragment() : TutorialPageFragment{
        return TutorialPageFragment();
    }

    /**
     * An out-of-range index is caught and logged, giving a fragment whose bundle holds only the
     * index, so it shows empty text.
     */
    fun createPageFragment(index: Int) : Fragment {
        val f = newPageFragment();
        val args = Bundle()
        args.putInt(TutorialPageFragment.getIndexKey(), index);
        var page : ACViewPage? = null
        try {
            page = pages[index]
            args.putInt(TutorialPageFragment.getCountKey(), pages.size)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        if (page != null) {
            args.putString(TutorialPageFragment.getTitleKey(), page.title)
            args.putString(TutorialPageFragment.getMessageKey(), page.message)
            args.putString(TutorialPageFragment.getImageKey(), page.image_and)
            args.putInt(TutorialPageFragment.getCountKey(), pages.size)
        }
        f.arguments = args;
        return f;
    }

    /**
     * Throws for an index outside the list, so callers check getCount first.
     */
    fun getPage(index: Int) : ACViewPage {
        return pages[index];
    }
}
