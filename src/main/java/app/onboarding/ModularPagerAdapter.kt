/*
 * Feeds a ViewPager with one OnboardingPageFragment per page of a CCModularOnboarding. The setters
 * only store the onboarding, listener and iconset name, which getItem reads when building a page.
 * They need to be called before the pager first asks for pages, because FragmentPagerAdapter keeps
 * fragments it has created, and the setters do not notify a data change.
 */
package app.onboarding

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.velvetro.ccframework.dalvezo.model.view.CCModularOnboarding
import onboarding.ModularOnboardingFragment
import onboarding.OnboardingPageFragment

class ModularPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var onboarding: CCModularOnboarding? = null
    private var callback: ModularOnboardingFragment.NextPageClickListener? = null
    private var iconsetName: String? = null

    override fun getCount(): Int {
        // With no onboarding set, the pager is empty.
        return onboarding?.getSize() ?: 0
    }

    override fun getItem(index: Int): Fragment {
        val fragment = OnboardingPageFragment().apply {
            setPrefsKey(iconsetName)
        }
        // The local copy lets the nullable var be smart-cast.
        val onboarding = onboarding
        if (onboarding != null) {
            val page = onboarding.pages[index]
            fragment.bindPage(page)
            fragment.setPageCount(onboarding.getSize())
            // With no callback set, the page gets no next-page listener.
            callback?.let { fragment.setNextPageListener(it) }
        }

        //pass the page index to the fragment
        val bundle = Bundle()
        // The page index also travels as the "idx" argument.
        bundle.putInt("idx", index)
        fragment.arguments = bundle
        return fragment
    }

    fun setOnboarding(onboarding: CCModularOnboarding?) {
        this.onboarding = onboarding
    }

    fun setCallback(callback: ModularOnboardingFragment.NextPageClickListener?) {
        this.callback = callback
    }

    fun setIconsetName(iconsetName: String?) {
        this.iconsetName = iconsetName
    }

    companion object
}
