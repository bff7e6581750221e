/*
 * Builds the settings screen from a host activity. It binds the rows in onCreateView, wires each
 * row to an action such as system settings, a pushed fragment, a URL or a back stack reorder, and
 * then sets the version card for the current build type. onResume rewrites the permission and
 * notification status texts each time the screen returns to the foreground, so changes made in
 * system settings appear without rebuilding the view. The view fields are shared between these two
 * methods and setNoticeVisible, and they are only assigned once onCreateView has a host.
 */
package com.velvetro.ccframework.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelrolin.myach.R.color as AppColors
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.nav.NavAnimations
import app.notification.hasLocationPermission
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment

class SettingsFragment : BaseCcFragment() {
    /**
     * Every view reference stays null if onCreateView returned early without a host, so all later
     * updates use safe calls and then do nothing.
     */
    private var badge: TextView? = null
    private var accountRow: RelativeLayout? = null
    private var accountIcon: TextView? = null
    private var loginStatus: TextView? = null
    private var fragmentRow: RelativeLayout? = null
    private var fragmentIcon: TextView? = null
    private var appSettingsRow: RelativeLayout? = null
    private var appSettingsIcon: TextView? = null
    private var contactsStatus: TextView? = null
    private var permissionsRow: RelativeLayout? = null
    private var permissionsIcon: TextView? = null
    private var calendarStatus: TextView? = null
    private var noticeView: TextView? = null
    private var upgradeRow: RelativeLayout? = null
    private var statusArrow: TextView? = null
    private var statusText: TextView? = null
    private var gridRow: LinearLayout? = null
    private var gridIcon: TextView? = null
    private var versionText: TextView? = null
    private var privacyRow: LinearLayout? = null
    private var privacyIcon: TextView? = null
    /**
     * Read once in onCreateView, and the privacy row's click handler uses this stored value rather
     * than reading the config again.
     */
    private var privacyPolicyUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(LayoutIds.fragment_settings, container, false)
        // Without a host the inflated layout is returned unbound, with no title, no listeners and
        // no status text, and the fields keep their previous values.
        val host = ccHost ?: return view

        // Set fragment title
        title = host.getString(StringIds.title_settings)

        // Privacy policy URL from config
        privacyPolicyUrl = host.getAppConfig()?.privacy_policy_url

        // --- Account / Notifications section ---
        badge = view.findViewById(ResIds.badge)
        accountRow = view.findViewById(ResIds.account_row)
        accountIcon = view.findViewById(ResIds.account_icon)
        loginStatus = view.findViewById(ResIds.login_status)
        fragmentRow = view.findViewById(ResIds.fragment_row)
        fragmentIcon = view.findViewById(ResIds.fragment_icon)
        appSettingsRow = view.findViewById(ResIds.app_settings_row)
        appSettingsIcon = view.findViewById(ResIds.app_settings_icon)
        contactsStatus = view.findViewById(ResIds.contacts_status)
        permissionsRow = view.findViewById(ResIds.permissions_row)
        permissionsIcon = view.findViewById(ResIds.permissions_icon)
        calendarStatus = view.findViewById(ResIds.calendar_status)

        // Icon typefaces
        accountIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        accountIcon?.text = host.getIconGlyph(2000, "fa-angle-right")

        // Account row opens the notification settings
        accountRow?.setOnClickListener {
            host.openNotificationSettings()
        }
        // The same text is set again in onResume, so this first value only matters until the
        // fragment is resumed.
        loginStatus?.text = getString(if (host.areNotificationsEnabled()) StringIds.notifications_enabled else StringIds.notifications_disabled)

        fragmentIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        fragmentIcon?.text = host.getIconGlyph(2000, "fa-angle-right")
        // Pushes a new NotificationSettingsFragment through the action framework, and each click
        // builds a fresh action and fragment instance.
        fragmentRow?.setOnClickListener {
            val mAction = ACShowViewAction(host)
            mAction.fragment = NotificationSettingsFragment()
            mAction.mode = "push"
            mAction.execute()
        }

        // App Settings link
        appSettingsIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        appSettingsIcon?.text = host.getIconGlyph(2000, "fa-angle-right")
        // Opens the system app details page for this package, and the "package" scheme with the
        // package name forms the scheme-specific part of the URI.
        appSettingsRow?.setOnClickListener {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", host.packageName, null)
            startActivity(intent)
        }

        // Permissions section
        permissionsIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        permissionsIcon?.text = host.getIconGlyph(2000, "fa-angle-right")
        // Fires the same app details intent as the app settings row, so both rows lead to the same
        // system page.
        permissionsRow?.setOnClickListener {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", host.packageName, null)
            startActivity(intent)
        }

        // --- App version ---
        try {
            // With app_info "Info", versionStr "Version" and versionName "2.1.0", the text becomes
            // "Info", a newline, then "Version 2.1.0".
            val versionStr = host.getString(StringIds.stringbuilder_version)
            val pInfo = host.packageManager.getPackageInfo(host.packageName, 0)
            versionText = view.findViewById(ResIds.version_text)
            versionText?.text = host.getString(StringIds.app_info) + "\n" + versionStr + " " + pInfo.versionName

        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup throws, only the app_info line is shown and the version line
            // is dropped.
            versionText = view.findViewById(ResIds.version_text)
            versionText?.text = host.getString(StringIds.app_info)
        }

        // --- Grid row ---
        gridRow = view.findViewById(ResIds.grid_row)
        gridIcon = view.findViewById(ResIds.grid_icon)
        gridIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        gridIcon?.text = host.getIconGlyph(2000, "fa-th")

        gridRow?.setOnClickListener {
            // The grid row only calls reorderBackStack on the host, and this screen does no
            // navigation of its own here.
            host.reorderBackStack()
        }

        // --- Privacy policy link ---
        privacyRow = view.findViewById(ResIds.privacy_row)
        privacyIcon = view.findViewById(ResIds.privacy_icon)
        privacyIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        privacyIcon?.text = host.getIconGlyph(2000, "fa-info-circle")

        privacyRow?.setOnClickListener {
            val openUrlAction = ACOpenURLAction(host)
            // The URL is taken from the field when the row is clicked, so it is whatever the
            // config gave in onCreateView, possibly null.
            openUrlAction.url = privacyPolicyUrl
            openUrlAction.execute()
        }

        // --- Version status card / upgrade notice ---
        upgradeRow = view.findViewById(ResIds.upgrade_row)
        statusArrow = view.findViewById(ResIds.status_arrow)
        statusText = view.findViewById(ResIds.status_text)
        noticeView = view.findViewById(ResIds.notice_view)

        // Three outcomes follow: a public production build hides the card and notice, a build with
        // a current version shows its label, and any other build shows a composed version string
        // with the test notice.
        if (host.isPubProd()) {
            // Public prod: hide card and notice entirely
            setNoticeVisible(false, null)
        } else {
            // Check if we have a selected/current version
            val selected = host.getDalveZo()?.currentVersion
            if (selected != null) {
                statusText?.text = selected.getLabel()
                // Only a preview build whose current version has status "50_CL_QA" takes this
                // branch, and there the row gets no arrow and no click listener.
                if (host.isPrevProd() && selected.version.status == "50_CL_QA") {
                    // QA version: highlight status and show test notice
                    statusText?.setTextColor(ContextCompat.getColor(host, AppColors.alert))
                    setNoticeVisible(true, host.getString(StringIds.test_version_notice))
                } else {
                    // Show chevron arrow ">" to indicate it's clickable
                    statusArrow?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                    statusArrow?.text = host.getIconGlyph(2000, "fa-angle-right")
                    // This is the only branch that makes the version row clickable, and it pushes
                    // ApiVersionFragment with push animations.
                    upgradeRow?.setOnClickListener {
                        host.navigateTo(ApiVersionFragment(), NavAnimations(BaseFragment.NavMode.PUSH))
                    }
                    // Show notice without changing its text
                    setNoticeVisible(true, null)
                }
            } else {
                // No selected version: show card without arrow (static text)
                val ver = host.getDalveZo()?.ver
                // For a preview build with id 7 and version 1.2.3, this gives "Preview ~ 7 1.2.3",
                // and other builds show the status in place of "Preview".
                statusText?.text = (if (host.isPrevProd()) "Preview" else ver?.status) + " ~ " + ver?.id + " " + ver?.major + "." + ver?.minor + "." + ver?.rev
                // Highlight status and show test notice
                statusText?.setTextColor(ContextCompat.getColor(host, AppColors.alert))
                setNoticeVisible(true, host.getString(StringIds.test_version_notice))
            }
        }

        // Elvis binds tighter than ==, so the rows are hidden when notifications_menu is 0 and
        // also when getDalveZo() or its ver is null.
        if (host.getDalveZo()?.ver?.notifications_menu ?: 0 == 0) {
            accountRow?.visibility = View.GONE
            fragmentRow?.visibility = View.GONE
            badge?.visibility = View.GONE
        }

        return view
    }

    /**
     * Rebuilt on every resume, which covers returning from the system settings pages opened by the
     * rows above.
     */
    override fun onResume() {
        super.onResume()
        val host = ccHost ?: return
        // Refresh contacts permission status
        val readContactsPermission = ContextCompat.checkSelfPermission(host, android.Manifest.permission.READ_CONTACTS)
        val writeContactsPermission = ContextCompat.checkSelfPermission(host, android.Manifest.permission.WRITE_CONTACTS)
        // The four outcomes are both granted, read only, neither, and write only, and only
        // "neither" uses the alert colour.
        if (readContactsPermission == PackageManager.PERMISSION_GRANTED && writeContactsPermission == PackageManager.PERMISSION_GRANTED) {
            contactsStatus?.text = host.getString(StringIds.permission_granted)
            contactsStatus?.setTextColor(ContextCompat.getColor(host, AppColors.positive))
        } else if (readContactsPermission == PackageManager.PERMISSION_GRANTED) {
            contactsStatus?.text = host.getString(StringIds.permission_read_only)
            contactsStatus?.setTextColor(ContextCompat.getColor(host, AppColors.positive))
        } else if (writeContactsPermission != PackageManager.PERMISSION_GRANTED) {
            contactsStatus?.text = host.getString(StringIds.permission_denied)
            contactsStatus?.setTextColor(ContextCompat.getColor(host, AppColors.alert))
        } else {
            contactsStatus?.text = host.getString(StringIds.permission_write_only)
            contactsStatus?.setTextColor(ContextCompat.getColor(host, AppColors.positive))
        }

        // Refresh notification status
        loginStatus?.text = getString(if (host.areNotificationsEnabled()) StringIds.notifications_enabled else StringIds.notifications_disabled)

        // Refresh location permission status
        if (host.hasLocationPermission()) {
            calendarStatus?.text = host.getString(StringIds.permission_granted)
            calendarStatus?.setTextColor(ContextCompat.getColor(host, AppColors.positive))
        } else {
            calendarStatus?.text = host.getString(StringIds.permission_denied)
            calendarStatus?.setTextColor(ContextCompat.getColor(host, AppColors.alert))
        }

        // Refresh notification status again
        loginStatus?.text = getString(if (host.areNotificationsEnabled()) StringIds.notifications_enabled else StringIds.notifications_disabled)
    }

    /**
     * Shows or hides the version card together with `noticeView`.
     * When `text` is null, the notice keeps its current text.
     *
     * @param visible Whether the card and notice should be shown
     * @param text Optional text for the notice
     */
    private fun setNoticeVisible(visible: Boolean, text: String?) {
        if (visible) {
            upgradeRow?.visibility = View.VISIBLE
            noticeView?.visibility = View.VISIBLE
            if (text != null) {
                noticeView?.text = text
            }
        } else {
            // Hiding leaves the notice text as it was, so a later call with null text shows that
            // same text again.
            upgradeRow?.visibility = View.GONE
            noticeView?.visibility = View.GONE
        }
    }

    companion object
}
