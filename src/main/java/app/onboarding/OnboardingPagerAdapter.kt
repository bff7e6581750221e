package app.onboarding

import app.host.HostActivity as ACHostActivity
import com.velvetro.acframework.data.ACViewPage
import com.velvetro.acframework.fragment.TutorialPager
import com.velvetro.acframework.fragment.TutorialPageFragment
import onboarding.OnboardingImageLoader

class OnboardingPagerAdapter(
    host: ACHostActivity,
    tutorial: List<ACViewPage>
) : TutorialPager(host, tutorial) {
    /**
     * Every tutorial page is shown in a new OnboardingImageLoader fragment.
     */
    override fun newPageFragment(): TutorialPageFragment {
        return OnboardingImageLoader()
    }
}
