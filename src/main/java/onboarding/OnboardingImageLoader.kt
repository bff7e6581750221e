package onboarding

import android.content.Context
import android.widget.ImageView
import com.velvetro.acframework.fragment.TutorialPageFragment
import app.host2.CCHostActivity

/**
 * Page fragment that loads images through the host's dalveZo. Nothing loads when the context is not
 * a HostActivity.
 */
class OnboardingImageLoader: TutorialPageFragment() {

    override fun loadImage(ctx: Context, imgFilename: String, iv: ImageView) {
        (ctx as? CCHostActivity)?.run {
            getDalveZo()?.loadImage(imgFilename, iv)
        }
    }
}
