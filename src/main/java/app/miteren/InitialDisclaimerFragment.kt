/*
 * Shows the first-launch disclaimer screen in a WebView with accept, more-info and privacy-policy
 * buttons. onAttach captures the CCHostActivity host. onCreateView inflates the layout, sets the
 * title, hides the nav icons, wires the buttons, shows the onboarding overlay and finally renders
 * the page. getMustacheObject supplies the model chosen by the omit_initial_disclaimer config.
 * Accepting records acceptance and shows the landing menu, more info pushes a DisclaimerFragment,
 * and the privacy button opens the configured policy URL.
 */
package app.miteren

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.ccframework.mustache.MustacheModel
import app.nav.NavAnimations
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.acframework.fragment.MustacheFragment
import com.velvetro.ccframework.mustache.DisclaimerObj
import com.velvetro.ccframework.mustache.InitialDisclaimerObj

class InitialDisclaimerFragment : MustacheFragment() {
	private var privacyPolicyUrl: String? = null
	/**
	 * This is set in onAttach only when the host is a CCHostActivity. While it is null,
	 * onCreateView just inflates the layout and getMustacheObject returns null.
	 */
	private var host: CCHostActivity? = null

	private var privacyButton: LinearLayout? = null
	private var privacyIcon: TextView? = null
	private var checkIcon: TextView? = null
	private var acceptButton: LinearLayout? = null
	private var moreInfoButton: LinearLayout? = null
	private var moreInfoIcon: TextView? = null


	// Provide the correct mustache object based on one config param.
	override fun getMustacheObject(): Any? {
		var ret: MustacheModel? = null
		if (host != null) {
			// A config value of "true", in any letter case, picks the full DisclaimerObj; a
			// missing value defaults to "false" and picks InitialDisclaimerObj.
			val showFullDisclaimer = host!!.getDalveZo()?.appConfig?.omit_initial_disclaimer ?: "false"
			val isInitialDisclaimerOmitted = showFullDisclaimer.equals("true", ignoreCase = true)
			ret = if (isInitialDisclaimerOmitted) {
				// The initial disclaimer is omitted, so show the full one
				DisclaimerObj(host!!)
			} else InitialDisclaimerObj(host!!)
		}
		return ret
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (acHost is CCHostActivity) {
			host = acHost as CCHostActivity?
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val vw = inflater.inflate(LayoutIds.initialDisclaimer, container, false)
		if (host == null) {
			Log.e("InitialDisclaimer", "HOST WAS NULL!")
		} else {
			// The privacy URL is read once here and used later by the privacy button; it can be
			// null when the config has no value.
			privacyPolicyUrl = host!!.getAppConfig()?.privacy_policy_url
			title = showViewAction?.title ?: ""
			host!!.title = title
			host!!.hideNavIcons()
			host!!.clearFirstLaunch()
			// webView must be found and configured before executeView runs at the end, and
			// DisclaimerWebViewClient routes the links inside it to handleHref.
			webView = vw.findViewById(ResIds.webView)
			webView?.settings?.javaScriptEnabled = true
			webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
			webView?.webViewClient = DisclaimerWebViewClient()
			privacyButton = vw.findViewById(ResIds.privacyButton)
			privacyIcon = vw.findViewById(ResIds.privacyIcon)
			checkIcon = vw.findViewById(ResIds.checkIcon)
			acceptButton = vw.findViewById(ResIds.acceptButton)
			moreInfoButton = vw.findViewById(ResIds.moreInfoButton)
			moreInfoIcon = vw.findViewById(ResIds.moreInfoIcon)
			checkIcon?.typeface = host!!.iconTypefaces?.getTypeface("fontawesome")
			checkIcon?.text = host!!.getIconGlyph(2000, "fa-check-circle-o")
			moreInfoIcon?.typeface = host!!.iconTypefaces?.getTypeface("fontawesome")
			moreInfoIcon?.text = host!!.getIconGlyph(2000, "fa-info-circle")
			// If they tap accept, mark as accepted then go to the landing menu
			acceptButton?.setOnClickListener {
				host!!.markDisclaimerAccepted()
				host!!.showLandingMenu()
			}
			// Show a more info action
			moreInfoButton?.setOnClickListener {
				// A fresh show-view action gives the pushed DisclaimerFragment its "disclaimer"
				// template and its localized title.
				val showViewAction = ACShowViewAction(host!!)
				showViewAction.template = "disclaimer"
				showViewAction.title = host!!.getString(StringIds.disclaimerTitle)
				val disclaimerFragment = DisclaimerFragment()
				disclaimerFragment.showViewAction = showViewAction
				host!!.navigateTo(disclaimerFragment, NavAnimations(BaseFragment.NavMode.PUSH))
			}
			// Privacy Policy
			privacyIcon?.typeface = host!!.iconTypefaces?.getTypeface("fontawesome")
			privacyIcon?.text = host!!.getIconGlyph(2000, "fa-info-circle")
			privacyButton?.setOnClickListener {
				val openURLAction = ACOpenURLAction(host!!)
				openURLAction.url = privacyPolicyUrl
				openURLAction.execute()
			}

			// Hide the more info button when the initial disclaimer is omitted
			val showFullDisclaimer = host!!.getDalveZo()?.appConfig?.omit_initial_disclaimer ?: "false"
			val isInitialDisclaimerOmitted = showFullDisclaimer.equals("true", ignoreCase = true)
			if (isInitialDisclaimerOmitted) {
				moreInfoButton?.visibility = View.GONE
			}
			// Show the onboarding overlay right away
			host!!.showOnboardingOverlay()

			// Actually render the disclaimer
			executeView()

		}
		return vw
	}

	override fun onStart() {
		super.onStart()
		if (host != null)
			// The screen name from string resources is recorded on every start, but only when a
			// host is attached.
			host!!.setCurrentScreen(host!!.getString(StringIds.initialDisclaimerScreen))
	}

	/**
	 * Each URL loading request in the disclaimer WebView goes through handleHref, and a true
	 * result stops the WebView from loading the URL itself.
	 */
	protected inner class DisclaimerWebViewClient : WebViewClient() {
		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			return handleHref(view, url)
		}
	}


	companion object



}
