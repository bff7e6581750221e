/*
 * Reuses TutorialPager unchanged except that each page fragment it creates is an
 * OnboardingImageLoader.
 */
package app.onboarding

import app.host.HostActivity
import com.velvetro.acframework.data.ACViewPage
import com.velvetro.acframework.fragment.TutorialPager
import com.velvetro.acframework.fragment.TutorialPageFragment
import onboarding.OnboardingImageLoader

class OnboardingPagerAdapter(
    host: HostActivity,
    tutorial: List<ACViewPage>
) : TutorialPager(host, tutorial) {
    /**
     * A new instance is returned on each call.
     */
    override fun newPageFragment(): TutorialPageFragment {
        return OnboardingImageLoader()
    }
}
