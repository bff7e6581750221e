/*
 * Runs a tutorial pager over a DALVEZODataOnboardGroup and logs show and dismiss events. When the
 * fragment is flagged as version onboarding, those events also carry the group's iid. Call
 * setOnboardGroup and setVersionOnboarding before the base fragment asks for the pager and calls
 * onViewReady, since both of those read these fields.
 */
package onboarding

import android.util.Log
import app.onboarding.OnboardingPagerAdapter
import com.velvetro.acframework.fragment.OnboardingFragment
import com.velvetro.acframework.fragment.TutorialPager
import com.velvetro.ccframework.dalvezo.model.view.DALVEZODataOnboardGroup
import app.host2.CCHostActivity
import com.pelrolin.myach.R.string as StringIds

class OnboardingGroupFragment: OnboardingFragment() {

    private var onboardGroup: DALVEZODataOnboardGroup? = null
    private var versionOnboarding = false

    override fun onBeforeBack() {
        var title: String? = null
        try {
            // Any exception while finding the current page's title is printed and leaves the title
            // null, and then no dismiss event is logged.
            title = getPager()?.getPage(getCurrentPage())?.title
        } catch (e: Exception) {
            e.printStackTrace()
        }
        title?.run {
            if (versionOnboarding) {
                // onboardGroup?.iid.toString() gives the text "null" when the group is unset,
                // because Kotlin defines toString on nullable receivers.
                acHost?.logEvent("dismiss_version_onboarding",
                    "onboard_group" to onboardGroup?.iid.toString(),
                    "title" to title
                )
            } else {
                acHost?.logEvent(
                    "dismiss_onboarding",
                    "title" to title
                )
            }
        }
    }

    override fun loadPager(): TutorialPager? {
        var pager: TutorialPager? = null
        (acHost as? CCHostActivity)?.run host@{
            onboardGroup?.run {
                Log.e("CCAppOnbardingFrag", "onboradGroup was $name")
            } ?: kotlin.run {
                Log.e("CCAppOnbardingFrag", "onboardGroup WAS NULL!!!")
            }
            onboardGroup?.run {
               // The page count comes from the group's onboards, or 0 when that list is null. A
               // pager adapter is built only when the list exists and the host is a
               // CCHostActivity; otherwise null is returned.
               setPageCount(onboards?.size ?: 0)
               onboards?.run {
                   pager = OnboardingPagerAdapter(this@host, this)
               }
            }
        }
        return pager
    }

    override fun onViewReady() {
        (acHost as? CCHostActivity)?.run {
            setCurrentScreen(this@OnboardingGroupFragment.getString(StringIds.onboardingScreenName))
        }
        if (versionOnboarding) {
            acHost?.logEvent("show_version_onboarding", "onboard_group" to onboardGroup?.iid.toString())
        }
    }

    public fun setOnboardGroup(group: DALVEZODataOnboardGroup?) {
        onboardGroup = group
    }

    public fun setVersionOnboarding(version: Boolean) {
        versionOnboarding = version
    }

    companion object
}
