/*
 * Shows onboarding pages in a ViewPager, built from a locale-specific JSON asset wrapped in
 * CCModularOnboarding. Call setupOnboarding and setPrefsKey before the view is created, because
 * onCreateView passes both to a new ModularPagerAdapter along with a NextPageClickListener. That
 * listener moves forward one page. If the move throws IndexOutOfBoundsException, it sends a back
 * press to the host instead. An optional analytics screen name is reported on each onStart.
 */
package onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.onboarding.ModularPagerAdapter
import com.velvetro.ccframework.dalvezo.model.view.CCModularOnboarding
import com.velvetro.ccframework.fragment.BaseCcFragment
import app.host2.CCHostActivity
import app.host2.LayoutIds
import app.util.AssetUtil

class ModularOnboardingFragment : BaseCcFragment() {

        private var viewPager: ViewPager? = null
        private var adapter: ModularPagerAdapter? = null
        private var onboarding: CCModularOnboarding? = null
        private var prefsKey: String? = null
        private var analyticsScreen: String? = null

        fun setAnalyticsScreen(analyticsScreen: String) {
            this.analyticsScreen = analyticsScreen
        }

        fun setupOnboarding(fileName: String, ccHost: CCHostActivity ) {
            val locale = ccHost.getAppLocale()
            // The locale falls back to "en-US" when the host has no locale or its dalvezo_locale
            // is null, so the directory read is then "config/onboarding/en-US".
            var dalvezoLocale = locale?.dalvezo_locale ?: "en-US"
            onboarding = CCModularOnboarding(AssetUtil.loadJsonFromDirectory(ccHost, "config/onboarding/$dalvezoLocale", fileName), ccHost)
        }

        fun setPrefsKey(prefsKey: String) {
            this.prefsKey = prefsKey
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {

            super.onCreateView(inflater, container, savedInstanceState)
            var rootView = inflater.inflate(LayoutIds.modularOnboarding, container, false)
            viewPager = rootView as ViewPager
            
            //setup our own adapter
            adapter = ModularPagerAdapter(childFragmentManager).apply {
                // These values are read only here, so setters called after view creation never
                // reach this adapter.
                setOnboarding(onboarding)
                setIconsetName(prefsKey)
                setCallback(NextPageClickListener())
            }
            viewPager?.setAdapter(adapter)

            return rootView
        }

        override fun onStart() {
            super.onStart()
            // Nothing is reported when setAnalyticsScreen was never called.
            analyticsScreen?.run {

                firebaseScreenView(this)
            }
        }

        inner class NextPageClickListener: View.OnClickListener {

            override fun onClick(v: View) {
                try {
                    // The target is currentItem + 1, or 0 when the pager is null; for example,
                    // page 2 scrolls smoothly to page 3.
                    viewPager?.setCurrentItem(viewPager?.let { it.currentItem + 1 } ?: 0, true)
                }
                catch (e: IndexOutOfBoundsException) {

                    ccHost?.onBackPressed()
                }
            }
        }

        companion object
}
