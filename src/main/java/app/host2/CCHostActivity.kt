/*
 * Hosts the app's screens on top of app.host.HostActivity and adds the work they share: startup
 * setup, locale choice, location and contact lookups, adding a facility to the device contacts,
 * and right-side toolbar actions. onCreate sets the order. It runs a one-time medication import
 * and loads the bundled app.json and locales_shipped.json. It then picks an AppLocale, builds the
 * ApiContentProvider for that locale's code and reads the menu, config and onboarding groups from
 * it, starts a background update, and finally shows either the landing menu or the disclaimer. The
 * "HostActivity" SharedPreferences file keeps state across launches (disclaimer, first launch,
 * DALVEZOVer, CCLastLocale, per-version onboarding flags, the med import flag), and
 * "PushNotifications" keeps the notification start flag. Callers pass in a LocationResponder or
 * ContactResponder, which is stored in a field so that later callbacks such as the reportLocation
 * methods and onActivityResult can answer it.
 */
package app.host2

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.os.ConfigurationCompat
import androidx.loader.content.CursorLoader

import com.afollestad.materialdialogs.MaterialDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACAlert
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.action.ACShowAlertAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.acframework.fragment.NotificationFragment
import com.velvetro.ccframework.action.CCShowSelectedContactAction
import com.velvetro.ccframework.dalvezo.model.data.AppLocale
import com.velvetro.ccframework.dalvezo.model.data.AppLocalesShipped
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataApp
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataAppConfig
import com.velvetro.ccframework.dalvezo.model.view.DALVEZODataOnboardGroup
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.fragment.ContactFragment
import com.velvetro.ccframework.fragment.WebContentFragment
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.renbetor.data.encounter.SCEMedication
import com.velvetro.ccframework.renbetor.data.encounter.SCEPharmacy
import com.velvetro.cfframework.model.CFFacility

import org.json.JSONObject

import permissions.dispatcher.PermissionRequest

import app.auth2.AuthClient
import app.dalvezo.DALVEZOOrchestrator
import app.dalvezo.content.ApiContentProvider
import app.miteren.InitialDisclaimerFragment
import app.util2.ContactSelector
import app.util2.IdGenerator
import app.util2.ResourceStringProvider
import app.host.AnimIds
import app.menu.MenuFragment
import app.menu.TileMenuFragment
import app.nav.NavAnimations
import app.nav.OnActionListener
import app.notification.NotificationViewModel
import app.selfcare.db.MedicationDb
import app.selfcare.db.PersonDb
import app.startup.AppInitializer
import app.renbetor.SymptomContentProvider
import app.renbetor.encounter.SymptomEncounter
import app.util.AssetUtil
import com.pelrolin.myach.R.string as StringIds
import app.host2.requestLocation as requestLocationPermission
import onboarding.ModularOnboardingFragment
import onboarding.OnboardingGroupFragment
import renbetor.SymptomStatusFragment

abstract class CCHostActivity : app.host.HostActivity() {

    /**
     * Chosen by selectLocale during onCreate; stays null when app.json is missing or no shipped
     * locale can be chosen.
     */
    private var appLocale: AppLocale? = null
    /**
     * Parsed from cc/locales_shipped.json; it has to be set before selectLocale runs, because
     * selectLocale reads it.
     */
    private var shippedLocales: AppLocalesShipped? = null
    /**
     * Built from appDef's client_id (or "0") and ac_env.json; syncManager is only created when
     * this and appData are both present.
     */
    private var envConfig: AuthClient? = null
    private var hostPrefs:SharedPreferences? = null
    private var contactHelper: ContactSelector? = null
    private var menu: DALVEZOMenu? = null
    /**
     * True only when app.json gives age_range "p"; it switches both onboarding file getters to
     * their Peds variants.
     */
    private var pediatric:Boolean = false
    private var onboardGroup: DALVEZODataOnboardGroup? = null
    private var onboardFragment: OnboardingGroupFragment? = null
    /**
     * Kept from the last requestLocation call so the reportLocation methods can answer it with
     * null.
     */
    private var locationResponder:LocationResponder? = null
    /**
     * Mirrors the hasRunMedImport preference read in onCreate; when false, importMedications runs.
     */
    private var medImportDone = false
    private var localeHelper: SymptomContentProvider? = null
    /**
     * Set by pickContact and cleared once onActivityResult has delivered a picked contact, so a
     * later result without a new pick reaches no responder.
     */
    private var contactResponder: ContactResponder? = null
    /**
     * Created during field initialisation with this activity; setEncounter replaces it and
     * clearEncounter resets it in place.
     */
    private var encounter = SymptomEncounter(this)
    /**
     * Content source for the chosen locale code; the menu, appConfig, version status and
     * onboarding groups are all read from it.
     */
    private var dalveZo: ApiContentProvider? = null
    /**
     * Stays null unless envConfig and appData both exist; onCreate launches its requestUpdate on
     * the IO dispatcher.
     */
    private var syncManager: DALVEZOOrchestrator? = null
    private var appData: DALVEZODataApp? = null
    private var appConfig: DALVEZODataAppConfig? = null
    /**
     * Obtained through viewModels(), so it is scoped to this activity and survives configuration
     * changes.
     */
    private val viewModel : NotificationViewModel by viewModels()

    /**
     * getRealMetrics reports the full display size without subtracting system decorations;
     * getScreenSize uses these pixels for its aspect ratio.
     */
    private fun getDisplayMetrics(): DisplayMetrics {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager;
        val dm = DisplayMetrics()
        wm.getDefaultDisplay().getRealMetrics(dm)
        return dm
    }

    /**
     * Setup Observers
     */
    private fun observeNotifications() {
        // Each emitted list is first added to notificationStore item by item. The
        // unseen-notification alert then shows the list's size, unless the app was started from a
        // notification or this is the first launch. A null or empty list adds nothing and shows no
        // alert. A list of 3 shows "You have 3 unread messages".
        getNotificationViewModel().notifications.observe(this){
                data ->
            val sp = getSharedPreferences("PushNotifications", MODE_PRIVATE)
            if (data != null && data.isNotEmpty()) {
                for (notification in data){
                    notificationStore.addNotification(notification)
                }
            }
            if (!sp.getBoolean("StartFromNotification", false) && !isFirstLaunch()
                && data != null && data.isNotEmpty()) {
                showUnseenNotifications(data.size)
            }
        }
    }

    private fun getNotificationViewModel() : NotificationViewModel {
        return viewModel
    }

    /**
     * Turns each PersonDb person who has at least one MedicationDb entry into a new
     * SCEHealthProfile, with a freshly generated id, that person's allergies and every medication.
     * The profiles are added to the saved list, which is written once at the end; people without
     * medications are skipped. Any exception shows the failure toast. hasRunMedImport is written
     * in both cases, so onCreate does not run the import again on later launches.
     */
    private fun importMedications() {
        try {

            val mDb = MedicationDb(this)
            val pdb = PersonDb(this)
            val people = pdb.getAllPeople()
            val hplist = SCEHealthProfileList()
            // The saved list is loaded first; the new profiles are added to it and saved together
            // after the loop.
            hplist.load(this)
            for (p in people) {
                val meds = mDb.findByPersonId(p.id)
                if (!meds.isEmpty()) {
                    val hp = SCEHealthProfile()
                    hp.name = p.name
                    hp.id = IdGenerator.generateSalt()
                    // The allergies field is filled from getAllergiesById for the same person.
                    hp.allergies = pdb.getAllergiesById(p.id)
                    val medCount = meds.size
                    for (mIdx in 0 until medCount) {
                        val sceMedication = SCEMedication()
                        sceMedication.fillFromImport(meds[mIdx])
                        hp.addMedication(sceMedication)
                        Log.e(
                            "CCHostActivity",
                            "Adding med for " + hp.name + ": " + sceMedication.name
                        )
                    }
                    // Every imported profile gets the same birthdate arguments (1850, 1, 1),
                    // isSelf false and Gender.ANY, because none of these are read from the import.
                    hp.formatAndSetBirthdate(1850, 1, 1)
                    hp.isSelf = false
                    hp.gender = SCEHealthProfile.Gender.ANY
                    hplist.addHealthProfile(hp)
                }
            }
            hplist.save(this)

        } catch (e: Exception) {
            Toast.makeText(this, getString(StringIds.medImportFailed), Toast.LENGTH_LONG).show()
        }

        // Mode 0 is MODE_PRIVATE. This sits after the try/catch, so a failed import is marked as
        // run too.
        val editor = getSharedPreferences("HostActivity", 0).edit()
        editor.putBoolean("hasRunMedImport", true)
        editor.apply()
    }

    /**
     * Buckets for the height-to-width ratio computed in getScreenSize.
     */
    enum class ScreenSize {
        SHORT,
        LONG,
        XLONG,
    }

    /**
     * Worked examples: a portrait 1080x2400 screen gives about 2.22, so XLONG; 1080x1920 gives
     * about 1.78, so LONG; 800x1280 gives exactly 1.6, which is not below 1.6, so LONG. In
     * landscape the ratio falls below 1 and reads as SHORT. Any exception falls back to LONG.
     */
    fun getScreenSize(): ScreenSize {
        try {
            val dm = getDisplayMetrics()
            val height = dm.heightPixels.toDouble()
            val width = dm.widthPixels.toDouble()

            val ratio = height / width
            return if (ratio < 1.6) ScreenSize.SHORT else if (ratio > 1.8777777777777778) ScreenSize.XLONG else ScreenSize.LONG
        } catch (e: Exception) {
            e.printStackTrace()
            return ScreenSize.LONG
        }

    }


    /**
     * Loads the HTML string into a new WebContentFragment with the given title and base, then
     * pushes it onto the navigation stack.
     */
    fun pushWebView(data: String, title: String, base: String, resource: String?) {
        val fragment = WebContentFragment()
        fragment.loadHtml(data, title, base)
        navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
    }

    internal fun getEncounter(): SymptomEncounter {
        return encounter
    }

    /**
     * A new ResourceStringProvider is made on each call; this one and the two other format helpers
     * differ only in which label method they call.
     */
    fun formatProfileString(resourceId: Int, healthProfile: SCEHealthProfile): String {
        return ResourceStringProvider(this).getProfileLabel(resourceId, healthProfile)
    }

    fun showFacility(facility: CFFacility) {
        requestFacility(facility)
    }

    fun formatString(resourceId: Int, name: String): String {
        return ResourceStringProvider(this).getString(resourceId, name)
    }

    fun requestPhoneContacts(responder: ContactResponder) {
        requestContacts(responder)
    }

    internal fun formatEncounterString(resourceId: Int, encounter: SymptomEncounter): String {
        return ResourceStringProvider(this).getEncounterLabel(resourceId, encounter)
    }

    /**
     * The responder is stored before the permission request so that reportLocationUnavailable,
     * reportLocationNotFound and their Retry variants can answer it if location cannot be given;
     * the permission helper also receives the responder.
     */
    fun requestLocation(responder: LocationResponder) {
        locationResponder = responder
        requestLocationPermission(responder)
    }

    /**
     * Reads only the last known fix from the GPS and network providers and does not ask for a new
     * one. Each provider is read in its own try, so a SecurityException or missing provider on one
     * still lets the other answer. The responder is always called, with null when neither provider
     * has a fix, after a toast.
     */
    fun fetchLocation(responder: LocationResponder) {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gps_loc: Location? = null
        var net_loc: Location? = null

        try {
            Log.d(TAG, "trying to get a GPS location")
            gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            Log.d(TAG, "got a GPS location:")
        } catch (se: SecurityException) {
            se.printStackTrace()
            Log.e(TAG, "Security Exception while checking status of GPS Provider")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Log.e(TAG, "Illegal State Exception while checking status of GPS Provider")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "UnKnown Exception while checking status of GPS Provider")
        }

        try {
            Log.d(TAG, "trying to get a location using Network Provider")
            net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            Log.d(TAG, "got a Network Provider location:")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //Compare gps with network found locations.
        val final_loc: Location?
        if (gps_loc != null && net_loc != null) {

            final_loc = if (gps_loc.time > net_loc.time) {
                Log.d(TAG, "using gps_loc")
                gps_loc
            } else {
                Log.d(TAG, "using net_loc")
                net_loc
            }
        } else {
            // With only one fix, that one is used, whichever provider it came from.
            if (gps_loc == null && net_loc == null) {
                final_loc = null
            } else {
                final_loc = if (gps_loc != null) {
                    gps_loc
                } else {
                    net_loc
                }
            }
        }

        if (final_loc == null) {
            Toast.makeText(this, "Cannot Determine Location", Toast.LENGTH_LONG).show()
        }

        responder.dataRetrieved(final_loc)
    }

    fun getMenu(): DALVEZOMenu? {
        return menu
    }

    fun getOnboardFragment(): OnboardingGroupFragment? {
        return onboardFragment
    }

    /**
     * An empty name counts as no saved pharmacy; clearPharmacy saves exactly that state, so this
     * returns null after it.
     */
    fun loadPharmacy(): SCEPharmacy? {
        val p = SCEPharmacy()
        p.load(this)
        if (p.name.isEmpty()) {
            return null
        }
        return p
    }

    fun getLocaleHelper(): SymptomContentProvider? {
        return localeHelper
    }

    /** Called as the symptom browser opens; nothing in the code says what it has to prepare. */
    fun prepareRenbeTor() {
    }

    /**
     * pediatric comes from app.json's age_range, so the file choice is fixed for the activity's
     * lifetime.
     */
    fun getRenbeTorOnboardingFile(): String {
        return if (pediatric) "renbeTorOnboardingPeds.json" else "renbeTorOnboardingFullAge.json"
    }

    fun getSymptomModuleOnboardingFile(): String {
        return if (pediatric) "symptomModuleOnboardingPeds.json" else "symptomModuleOnboardingFullAge.json"
    }

    /**
     * Returns "EMPTY" when nothing is stored. onCreate resets the value to "EMPTY" when the locale
     * changes and then stores the current content version status.
     */
    fun getDalveZoVersion(): String? {
        return getSharedPreferences("HostActivity", 0).getString("DALVEZOVer", "EMPTY")
    }

    /**
     * Returns a fixed message instead of throwing when the package lookup fails.
     */
    open fun getAppVersionName(): String {
        val version: String = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "Version Error getting versionName"
        }

        return version
    }

    fun getAppLocale(): AppLocale? {
        return appLocale
    }

    /**
     * Only markDisclaimerAccepted sets this flag; onCreate reads it to choose between the landing
     * menu and the disclaimer, and showRetryDialog reads it before recreating.
     */
    open fun hasAcceptedDisclaimer(): Boolean {
        return getSharedPreferences("HostActivity", 0).getBoolean("Disclaimer", false)
    }

    public fun isPediatric(): Boolean {
        return pediatric
    }

    /**
     * Both comparisons use fixed strings, so as written this returns false.
     */
    public fun isPrevProd(): Boolean {
        return "pub_prod" == "prev_prod" || "pub_prod" == "prev_stage"
    }

    /**
     * Both comparisons use fixed strings and the first is equal, so as written this returns true,
     * which makes onCreate check the content version status on every launch.
     */
    public fun isPubProd(): Boolean {
        return "pub_prod" == "pub_prod" || "pub_prod" == "pub_stage"
    }

    /**
     * showRetryDialog sets this to true before recreate when the disclaimer has not been accepted.
     */
    protected fun setFirstLaunch(firstLaunch: Boolean) {
        val editor = getSharedPreferences("HostActivity", 0).edit()
        editor.putBoolean("FirstLaunch", firstLaunch)
        editor.apply()
    }

    fun savePharmacy(mPharmacy: SCEPharmacy) {
        mPharmacy.save(this)
    }

    internal fun setEncounter(v: SymptomEncounter) {
        encounter = v
    }

    fun setOnboardFragment(a: OnboardingGroupFragment?) {
        onboardFragment = a
    }

    /**
     * Shows the help glyph and sets the right toolbar action. Each tap builds a new
     * ModularOnboardingFragment from resourceName and prefsKey, sets the analytics screen only
     * when resource is given, and presents it as an overlay.
     */
    fun setRightNavToModOnboarding(resourceName: String, prefsKey: String, resource: String? = null) {
        updateHelpButton()
        setRightNavAction(object:OnActionListener {
            override fun onAction() {
                val c = ModularOnboardingFragment()
                c.setupOnboarding(resourceName, this@CCHostActivity)
                c.setPrefsKey(prefsKey)
                if (resource != null) {
                    c.setAnalyticsScreen(resource)
                }
                navigateTo(c, NavAnimations(BaseFragment.NavMode.PRESENT_OVERLAY))
            }
        })
    }

    /**
     * Everything here is skipped when actionIcon is null; the FontAwesome typeface is applied only
     * when iconTypefaces is set.
     */
    open fun updateHelpButton() {
        if (actionIcon != null) {
            actionIcon?.text = getIconGlyph(2000, "fa-question-circle")
            if (iconTypefaces != null) {
                actionIcon?.typeface = iconTypefaces?.getTypeface("fontawesome")
            }
            actionIcon?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns false without touching the toolbar when the fragment has no view model, and true
     * otherwise, even when actionIcon is null. When isSelected is true, the selected glyph is
     * shown and a tap opens the deselect dialog; when false, the unselected glyph is shown and a
     * tap opens the select dialog. Exceptions from either dialog are caught inside the listener.
     */
    fun toggleSelectionButton(isSelected: Boolean, frag: ContactFragment, label: String): Boolean {
        if (frag.getViewModel() == null) return false
        if (actionIcon != null) {
            val listener: OnActionListener
            if (isSelected) {
                actionIcon?.text = getIconGlyph(2001, getString(StringIds.selectedIcon))
                listener = object : OnActionListener {
                    override fun onAction() {
                        try {
                            frag.deselectDialog(label)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            } else {
                actionIcon?.text = getIconGlyph(2001, getString(StringIds.unselectedIcon))
                listener = object : OnActionListener {
                    override fun onAction() {
                        try {
                            frag.selectDialog(label)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }

            setRightNavAction(listener)
            if (iconTypefaces != null) {
                actionIcon?.typeface = iconTypefaces?.getTypeface("ionicons")
            }
            actionIcon?.visibility = View.VISIBLE
        }
        return true
    }

    /**
     * Unlike the glyph update, the right action is set even when actionIcon is null; a tap
     * presents SymptomStatusFragment as an overlay.
     */
    fun showContactButton() {
        if (actionIcon != null) {
            actionIcon?.text = getIconGlyph(2001, "ion-md-contact")
            if (iconTypefaces != null) {
                actionIcon?.typeface = iconTypefaces?.getTypeface("ionicons")
            }
            actionIcon?.visibility = View.VISIBLE
        }

        setRightNavAction(object: OnActionListener {
            override fun onAction() {
                val fragment = SymptomStatusFragment()
                navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PRESENT_OVERLAY))
            }
        })
    }

    /**
     * A tap makes a new fragment only when none is stored or the stored one is not added, so
     * tapping again while it is showing does nothing. The group comes from dalveZo's onboard_group
     * version; without dalveZo the fragment is shown with no group set. It uses the overlay enter
     * and exit animations and holds the screen underneath.
     */
    fun showOnboardingOverlay() {
        updateHelpButton()
        setRightNavAction(object: OnActionListener {
            override fun onAction() {
                if (onboardFragment == null || (!onboardFragment!!.isAdded())) {
                    setOnboardFragment(OnboardingGroupFragment())
                    val api = dalveZo
                    if (api != null) {
                        onboardFragment!!.setOnboardGroup(
                            api.getOnboardGroup(
                                api.ver!!.onboard_group
                            )
                        )
                    }
                    navigateTo(
                        onboardFragment, NavAnimations(
                            BaseFragment.NavMode.PRESENT_OVERLAY,
                            AnimIds.overlayEnter,
                            AnimIds.hold,
                            AnimIds.hold,
                            AnimIds.overlayExit
                        )
                    )
                }
            }
        })
    }

    /**
     * This and the other three report methods show their toast and then answer the stored
     * responder with null; the Retry variants behave the same as the plain ones here.
     */
    fun reportLocationUnavailable() {
        Toast.makeText(this, StringIds.locationUnavailable, Toast.LENGTH_SHORT).show()
        if (locationResponder != null) {
            locationResponder!!.dataRetrieved(null)
        }
    }

    fun showLocationWarning() {
        Toast.makeText(this, StringIds.locationWarning, Toast.LENGTH_LONG).show()
    }

    fun reportLocationNotFound() {
        Toast.makeText(this, StringIds.locationNotFound, Toast.LENGTH_SHORT).show()
        if (locationResponder != null) {
            locationResponder!!.dataRetrieved(null)
        }
    }

    /**
     * The menu's view_def name picks the root screen: both carousel names use MenuFragment, while
     * the tile name, any other name or a null menu use TileMenuFragment.
     */
    open fun showLandingMenu() {
        val type = menu?.view_def?.name
        when (type) {
            "CCTileMenu" -> navigateRoot(TileMenuFragment())
            "CCCarouselMenu1" -> navigateRoot(MenuFragment())
            "CCCarouselMenu2" -> navigateRoot(MenuFragment())
            else -> navigateRoot(TileMenuFragment())
        }
    }

    fun showErrorToast() {
        Toast.makeText(this, StringIds.errorMessage, Toast.LENGTH_SHORT).show()
    }

    fun reportLocationUnavailableRetry() {
        Toast.makeText(this, StringIds.locationUnavailable, Toast.LENGTH_SHORT).show()
        if (locationResponder != null) {
            locationResponder!!.dataRetrieved(null)
        }
    }

    fun reportLocationNotFoundRetry() {
        Toast.makeText(this, StringIds.locationNotFound, Toast.LENGTH_SHORT).show()
        if (locationResponder != null) {
            locationResponder!!.dataRetrieved(null)
        }
    }

    /**
     * The dialog is shown before it is returned and cannot be cancelled by the user, so the caller
     * has to dismiss it.
     */
    fun createLoadingDialog(ctx: android.content.Context): ProgressDialog {
        val progressDialog: ProgressDialog
        progressDialog = ProgressDialog(ctx)
        progressDialog.setTitle("Loading")
        progressDialog.setMessage("Wait while loading...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        return progressDialog
    }

    fun markDisclaimerAccepted() {
        val editor = getSharedPreferences("HostActivity", 0).edit()
        editor.putBoolean("Disclaimer", true)
        editor.apply()
    }

    /**
     * The positive button proceeds with the PermissionRequest and the negative one cancels it; the
     * second and third confirm dialogs do the same and differ only in their message.
     */
    fun showConfirmDialog(request: PermissionRequest) {
        AlertDialog.Builder(this)
            .setMessage(StringIds.confirmMessage)
            .setPositiveButton(getString(StringIds.confirmButton)) { _, _ ->
                request.proceed()
            }
            .setNegativeButton(getString(StringIds.cancelButton)) { _, _ ->
                request.cancel()
            }
            .show()
    }

    /**
     * Only RESULT_OK with request code 5, the code pickContact uses, is handled; other results do
     * nothing beyond the superclass call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult()::")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                5 -> try {
                    val contact: Uri = data?.data ?: Uri.EMPTY
                    // A missing result URI becomes Uri.EMPTY instead of null. Called directly,
                    // loadInBackground runs the query at once and returns the cursor.
                    val cl = CursorLoader(
                        this,
                        contact,
                        null,
                        null,
                        null,
                        null
                    )
                    val cur = cl.loadInBackground()

                    var name: String? = null
                    val numbers: MutableList<String> = ArrayList(3)

                    if (cur != null && cur.moveToFirst()) {

                        // id starts as "", so a cursor without an _ID column looks up phones for
                        // an empty id.
                        var id: String? = ""
                        val idIndex = cur.getColumnIndex(ContactsContract.Contacts._ID)
                        if (idIndex != -1) {
                            id = cur.getString(idIndex)
                        }

                        val displayNameIndex =
                            cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                        if (displayNameIndex != -1) {
                            name = cur.getString(displayNameIndex)
                        }

                        var hasNumber: String? = null
                        val hasPhoneNumberIndex =
                            cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                        if (hasPhoneNumberIndex != -1) {
                            hasNumber = cur.getString(hasPhoneNumberIndex)
                        }

                        // HAS_PHONE_NUMBER holds "1" when the contact has numbers; phones are
                        // queried only in that case.
                        if ("1" == hasNumber) {
                            val phones = contentResolver
                                .query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                    arrayOf(id),
                                    null
                                )

                            // Every phone row of that contact is collected; a contact with a work
                            // number and a mobile number yields a list of two.
                            while (phones != null && (phones.moveToNext())) {
                                val num =
                                    phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                numbers.add(num)
                            }
                            phones?.close()
                        }
                    }

                    // The name falls back to "", so the responder always gets a non-null name;
                    // when no row was read it receives "" and an empty list.
                    if (contactResponder != null) {
                        contactResponder!!.onContactsSelected(name ?: "", numbers)
                    }

                    contactResponder = null

                } catch (e: Exception) {
                    Log.e("Activity Result Error", "" + e.message)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The steps run in dependency order: prefs and the med import, then app.json and shipped
     * locales, then locale, then the provider, then the menu and sync, then the first screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppInitializer.init(this)
        this.hostPrefs = getSharedPreferences("HostActivity", 0)
        this.contactHelper = ContactSelector(this)
        val hasRunMedImport = hostPrefs?.getBoolean("hasRunMedImport", false) ?: false
        medImportDone = hasRunMedImport
        // The import runs on the first launch that finds hasRunMedImport unset.
        if (!medImportDone)
        importMedications();
        this.envConfig = AuthClient(this, appDef.client_id ?: "0", "ac_env.json")
        Log.i(TAG, "App hash is " + this.envConfig?.appHash)
        var data = AssetUtil.loadJsonFromDirectory(this, "cc", "app.json")
        this.appData = if (data != null) {
            DALVEZODataApp(data)
        } else {
            null
        }
        data = AssetUtil.loadJsonFromDirectory(this, "cc", "locales_shipped.json")
        this.shippedLocales = if (data != null) {
            AppLocalesShipped(data)
        } else {
            null
        }
        // selectLocale reads shippedLocales, so this must come after that load.
        this.appLocale = if (this.appData != null) {
            selectLocale(this.appData!!)
        } else {
            null
        }
        this.pediatric = "p" == appData?.age_range;
        // With no chosen locale the provider is built with an empty locale code.
        var localeCode = appLocale?.dalvezo_locale ?: ""

        this.dalveZo = ApiContentProvider(localeCode, this)
        val ver = dalveZo?.ver
        // When the provider's version status is not "70_RELEASED", a long toast reports the
        // mismatch; startup still continues.
        if (isPubProd() && ver?.status != "70_RELEASED") {
            Toast.makeText(this, "Pub build local version mismatch", Toast.LENGTH_LONG).show()
        }

        val locale = appLocale ?: AppLocale(JSONObject())
        this.localeHelper = SymptomContentProvider(locale, this)
        // The current locale name is compared with the one saved on the last launch. When they
        // differ, DALVEZOVer is reset to "EMPTY" and the new name is saved. apply updates the
        // in-memory preferences at once, so the read just below already sees "EMPTY" and stores
        // the provider's current status.
        val displayName = appLocale?.cc_locale?.displayName ?: "en-US"
        val loc = hostPrefs?.getString("CCLastLocale", displayName)
        val editor = hostPrefs?.edit()
        if (loc != displayName && editor != null) {
            editor.putString("DALVEZOVer", "EMPTY")
        }
        editor?.putString("CCLastLocale", displayName)
        editor?.apply()

        if (hostPrefs?.getString("DALVEZOVer", "EMPTY") == "EMPTY") {
            val verEditor = hostPrefs?.edit()
            verEditor?.putString("DALVEZOVer", dalveZo?.ver?.status)
            verEditor?.apply()
        }

        this.appConfig = dalveZo?.appConfig
        this.menu = dalveZo?.getMenu(dalveZo?.ver?.nav_menu)

        this.syncManager = null

        if (envConfig != null && appData != null) {
            this.syncManager = DALVEZOOrchestrator(envConfig!!, this, appData!!)
        }

        // update_onboard_group names a version-update onboarding group. The "updOnb" + version
        // flag lets it show once per version; a null or 0 version means none.
        val onboardVer = dalveZo?.ver?.update_onboard_group
        var updateOnboarding: Boolean = hostPrefs?.getBoolean("updOnb" + onboardVer, false) ?: false
        if (onboardVer != null && onboardVer != 0 && !updateOnboarding) {
            onboardGroup = dalveZo?.getOnboardGroup(onboardVer)
        }

        // requestUpdate runs on Dispatchers.IO while the rest of startup continues.
        CoroutineScope(Dispatchers.IO).launch {
            syncManager?.requestUpdate()
        }

        if (hasAcceptedDisclaimer()) {
            // The root goes first: a root transaction pops any overlay presented before it.
            showLandingMenu()
            if (onboardGroup != null && !updateOnboarding) {
                val onboard = OnboardingGroupFragment()
                onboard.setOnboardGroup(onboardGroup)
                onboard.setVersionOnboarding(true)
                presentOverlay(onboard)
                val editor = hostPrefs?.edit()
                if (editor != null) {
                    // Marked as shown right after presenting, so the same version's group is not
                    // presented again.
                    editor.putBoolean("updOnb" + onboardVer, true)
                }
                editor?.apply()
            }
        } else {
            val disclaimer = InitialDisclaimerFragment()
            val action = ACShowViewAction(this)
            // omit_initial_disclaimer equal to "true" in any case selects the "disclaimer"
            // template; anything else, or a missing config, selects "initial-disclaimer".
            val omitInitialDisclaimer = dalveZo?.appConfig?.omit_initial_disclaimer ?: "false"
            action.template = (
                if ("true".equals(
                        omitInitialDisclaimer,
                        ignoreCase = true
                    )
                ) "disclaimer" else "initial-disclaimer"
            )
            action.title = "Disclaimer"
            disclaimer.showViewAction = action
            navigateRoot(disclaimer)
        }

        // On first launch the main onboarding group is presented as an overlay on top of whichever
        // root was chosen above.
        if (isFirstLaunch()) {
            val frag = OnboardingGroupFragment()
            frag.setOnboardGroup(
                if (dalveZo == null) null else dalveZo!!.getOnboardGroup(
                    dalveZo!!.ver?.onboard_group
                )
            )
            presentOverlay(frag)
        }

        Log.i(TAG, "Source_id is " + envConfig?.sourceId)
        observeNotifications()

    }

    /**
     * commit writes StartFromNotification synchronously, so observeNotifications can show the
     * unseen alert again after the activity has been paused.
     */
    override fun onPause() {
        super.onPause()
        val editor = getSharedPreferences("PushNotifications", Context.MODE_PRIVATE).edit()
        editor.putBoolean("StartFromNotification", false)
        editor.commit()
    }

    /**
     * After the framework call, the request code and grant results are also passed to the
     * two-argument onRequestPermissionsResult overload.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Builds one batch: a raw contact with no account, optional work and other phones, an optional
     * formatted address, and the display name. Each data row is linked to the raw contact by a
     * back reference to operation index 0. A blank title or any batch exception ends in a short
     * toast with the error message; success shows the added toast and returns early.
     */
    fun addFacilityToContacts(mFacility: CFFacility) {
        // short_title falls back to the first 80 characters of title; a 120-character title gives
        // 80, a 30-character one stays whole.
        mFacility.short_title = mFacility.short_title ?: mFacility.title?.take(80)
        var error:String?
        if (mFacility.short_title.isNullOrBlank()) {
            error = "Unable to add Contact, no title"
        } else {
            try {
                val operationList = ArrayList<ContentProviderOperation>()
                val rawContactIndex = operationList.size // This will be the index of the raw contact yet to be inserted.
                // Creating a new raw contact for the facility
                operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build())

                if (!mFacility.office_phone.isNullOrBlank()) {
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.office_phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build())
                }

                if (!mFacility.other_phone.isNullOrBlank()) {
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mFacility.other_phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                        .build())
                }

                val address = mFacility.buildAddressDisplay
                if (address.isNotBlank()) {
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                        .build())
                }

                // rawContactIndex is 0 because the list was still empty when it was read, so this
                // back reference points to the same raw contact as the literal 0 used above.
                operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mFacility.short_title)
                    .build())

                contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList)
                Toast.makeText(this, formatString(StringIds.contactAdded, mFacility.short_title ?: ""), Toast.LENGTH_LONG).show()
                return
            } catch (e:Exception) {
                error = e.message
            }
        }

        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
    }

    public fun clearEncounter() {
        encounter.reset()
    }

    fun showSecondConfirmDialog(request: PermissionRequest) {
        AlertDialog.Builder(this)
            .setMessage(StringIds.secondConfirmMessage)
            .setPositiveButton(getString(StringIds.confirmButton)) { _, _ ->
                request.proceed()
            }
            .setNegativeButton(getString(StringIds.cancelButton)) { _, _ ->
                request.cancel()
            }
            .show()

    }

    /**
     * Saves an empty name and phone, which loadPharmacy then reads as no pharmacy.
     */
    fun clearPharmacy() {
        val p = SCEPharmacy()
        p.name = ""
        p.phone = ""
        p.save(this)
    }

    /**
     * Drops each option whose action is a CCShowSelectedContactAction while the contact helper has
     * no selection or is null; all other options are kept in their original order.
     */
    internal open fun filterContactOptions(options: List<DALVEZOElement>, encounter: SymptomEncounter): List<DALVEZOElement> {
        val hplist = SCEHealthProfileList()
        hplist.load(this)

        val cl: MutableList<DALVEZOElement> = ArrayList()
        for (el in options) {
            var keep = true
            val action = el.makeCCAction(this)

            if (action.getSubclassAction() is CCShowSelectedContactAction) {
                keep = contactHelper?.hasSelection() ?: false
            }
            if (keep) {
                cl.add(el)
            }
        }

        return cl
    }

    fun getDalveZo(): ApiContentProvider? {
        return dalveZo
    }

    fun showThirdConfirmDialog(request: PermissionRequest) {
        AlertDialog.Builder(this)
            .setMessage(StringIds.thirdConfirmMessage)
            .setPositiveButton(getString(StringIds.confirmButton)) { _, _ ->
                request.proceed()
            }
            .setNegativeButton(getString(StringIds.cancelButton)) { _, _ ->
                request.cancel()
            }
            .show()
    }

    /**
     * Uses the device's first locale. Only pairs where the device, the app language and the
     * shipped locale share a language count. A shipped locale matching the device country as well,
     * while the app language also matches it, is returned at once. Otherwise the last
     * country-matched pair goes to bestMax and the last language-only match to bestMin. Example:
     * device es_MX, app [es_MX], shipped [es_US, es_MX]: es_US becomes bestMax, then es_MX is
     * returned. With no match the first shipped locale is used; a missing list gives null, and an
     * empty one throws at get(0), which is caught and gives null.
     */
    fun selectLocale(currentApp: DALVEZODataApp): AppLocale? {
        val res = ConfigurationCompat.getLocales(resources.configuration).get(0)
        val appLocales = currentApp.languages
        val shipped_locales = shippedLocales?.supported_locales
        try {
            // shipped locale whose language matches while the app language also matches the device country
            var bestMax: AppLocale? = null
            // shipped locale that only matches the device language
            var bestMin: AppLocale? = null
            for (appLocal in appLocales) {
                if (shipped_locales != null) {
                    for (sLoc in shipped_locales) {
                        if (res?.language == appLocal.getLocale().language && res?.language == sLoc.cc_locale.language) {
                            if (res?.country == appLocal.getLocale().country) {
                                if (res?.country == sLoc.cc_locale.country) {
                                    return sLoc
                                }
                                bestMax = sLoc
                                bestMin = sLoc
                                continue
                            }
                            bestMin = sLoc
                        }
                    }
                }
            }
            if (bestMax != null) {
                return bestMax
            }
            if (bestMin != null) {
                return bestMin
            }
            return shipped_locales?.get(0)
        } catch (e:Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun getAppConfig(): DALVEZODataAppConfig? {
        return this.appConfig
    }

    fun getContactHelper(): ContactSelector? {
        return this.contactHelper
    }

    // Asks the user to retry, then restarts the activity
    fun showRetryDialog() {
        try {
            val dialog = MaterialDialog(this)
            dialog.title(StringIds.retryTitle)
            dialog.message(StringIds.retryMessage)
            dialog.positiveButton(StringIds.retryButton) {
                //Omit the disclaimer if already seen and accepted
                if (!hasAcceptedDisclaimer()) {
                    setFirstLaunch(true)
                }

                recreate()
            }
            // Not cancellable, so only the retry button closes the dialog.
            dialog.cancelable(false)
            dialog.show()
        } catch (ignored: Exception) {
            //Omit the disclaimer if already seen and accepted
            if (!hasAcceptedDisclaimer()) {
                setFirstLaunch(true)
            }

            recreate()
        }
    }

    /**
     * The picked contact comes back to onActivityResult under the request code passed in here.
     */
    private fun startContactPicker(rc: Int) {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(intent, rc)
    }

    /**
     * Builds an alert with one button, which pushes NotificationFragment as the
     * ACNotificationView, plus a Dismiss cancel button and the timeout value 5000, then runs it
     * through the action.
     */
    private fun showUnseenNotifications(val1: Int) {
        val a = ACShowAlertAction(this)
        val alert : ACAlert = a.alert
        alert.title = "Unseen notifications"
        alert.message = "You have ${val1} unread messages"
        val buttons = alert.buttons
        val goButton = ACActionElement(alert.host)
        val goButtonAction = ACShowViewAction(goButton.host)
        goButtonAction.fragment = NotificationFragment()
        goButtonAction.mode = "push"
        goButtonAction.view = "ACNotificationView"

        goButton.action = goButtonAction
        val goButtonLayout = ACElementLayout()
        goButtonLayout.title = goButton.host.getString(StringIds.viewNotifications)

        goButton.layout = goButtonLayout
        buttons.add(goButton)

        alert.cancel_button_title = "Dismiss"
        alert.timeout = 5000
        a.execute()
    }

    /**
     * The responder must be stored before the picker starts; request code 5 has to match the code
     * onActivityResult checks.
     */
    fun pickContact(responder: ContactResponder) {
        contactResponder = responder
        startContactPicker(5)
    }

    fun showFileContent(data: String, title: String, resource:String?) {
        pushWebView(data, title, "file://", resource)
    }

    companion object {
        /**
         * Log tag shared by the location and activity-result logging.
         */
        private const val TAG = "CCHostActivity"
    }

    /**
     * Receives the picked contact's display name ("" if none was read) and all of its phone
     * numbers, possibly none.
     */
    interface ContactResponder {
        fun onContactsSelected(name: String, number: List<String>)
    }

    /**
     * Receives the chosen location, or null when no fix exists or the location request could not
     * go ahead.
     */
    interface LocationResponder {
        fun dataRetrieved(newLoc: Location?)
    }

}
