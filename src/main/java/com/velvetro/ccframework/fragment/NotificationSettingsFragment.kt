/*
 * Shows notification topic toggles built from a host-supplied menu and stores them in a JSON file.
 * onCreateView reads the saved choices and fills a MixedListAdapter with section header strings
 * and ToggleSetting rows. onPause calls savePreferences, which writes every toggle back and
 * subscribes or unsubscribes only the changed ones. The adapter is the state both paths share, so
 * saving does nothing if onCreateView never built it.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.pelrolin.myach.R.id as ViewIds
import app.host2.LayoutIds
import app.host.loadJson
import app.host.saveJson
import com.velvetro.acframework.data.MixedListAdapter
import com.velvetro.acframework.data.ToggleSetting
import org.json.JSONObject

class NotificationSettingsFragment : BaseCcFragment() {

    private var prefsAdapter: MixedListAdapter? = null

    /**
     * Returns topic-to-enabled pairs from notificationPrefs.json, or an empty map when nothing is
     * loaded. Each value goes through getBoolean, which throws for a value that is not a boolean
     * or the string true or false, and nothing here catches that.
     */
    private fun loadPreferences(): Map<String, Boolean> {
        val map = mutableMapOf<String, Boolean>()

        val prefs = ccHost.loadJson("notificationPrefs.json")

        if (prefs != null) {
            for (key in prefs.keys()) {
                map[key] = prefs.getBoolean(key)
            }
        }
        return map
    }

    /**
     * Rewrites the whole file from the adapter on each call, so topics no longer listed drop out
     * of it. Items that are not ToggleSetting, such as header titles, are skipped. Topic calls
     * happen inside the loop, so an exception partway through leaves the earlier calls made but
     * the file unsaved; the exception is logged and shown as a toast.
     */
    private fun savePreferences() {
        try {
            if (prefsAdapter != null) {
                val prefs = JSONObject()

                val len: Int = prefsAdapter!!.count
                for (i in 0 until len) {
                    val item: Any? = prefsAdapter!!.getItem(i)
                    if (item is ToggleSetting) {
                        prefs.put(item.key, item.enabled)
                        // Only changed rows reach acHost, so unchanged topics are not resent on
                        // every pause.
                        if (item.changed) {
                            if (item.enabled) {
                                acHost?.subscribeToTopic(item.key)
                            } else {
                                acHost?.unsubscribeFromTopic(item.key)
                            }
                        }
                    }
                }

                ccHost.saveJson("notificationPrefs.json", prefs)
            }

        } catch (ex: Exception) {
            Log.e("CCNotifSettingsFrag", ex.message ?: "no message available")
            toast("Error Updating Preferences: " + ex.message)
        }
    }

    override
    fun onPause() {
        super.onPause()
        // Runs on every pause, so leaving the screen stores the current toggle state.
        savePreferences()
    }

    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstance)

        val view: View = inflater.inflate(LayoutIds.fragment_notification_settings, container, false)

        val listView: ListView = view.findViewById(ViewIds.settings_list)

        val host = ccHost

        if (host != null) {
            prefsAdapter = MixedListAdapter(inflater, host)
            listView.adapter = prefsAdapter

            val notifMenuId: Int? = host.getDalveZo()?.ver?.notifications_menu
            val notifMenu = host.getDalveZo()?.getMenu(notifMenuId)

            val prefs = loadPreferences()

            if (notifMenu != null) {
                val secs = notifMenu.sections
                if (secs != null) {
                    for (sec in secs) {
                        val title: String? = sec.hdr_title
                        if (title != null) {
                            prefsAdapter?.items?.add(title)
                        }

                        val elements = sec.elements
                        if (elements != null) {
                            for (elem in elements) {
                                // A missing topic value falls back to the key "missing", so all
                                // such rows share one saved entry.
                                val topic = elem.getValueByName("topic")?.value ?: "missing"
                                val checked: Boolean? = prefs[topic]

                                // A saved choice wins. Otherwise the default comes from the
                                // element's shouldSubscribe value, where toBoolean gives true only
                                // for "true" in any letter case: "TRUE" enables the toggle, while
                                // "yes" or a missing value leaves it off.
                                val toggle: ToggleSetting = if (checked == null) {
                                    val optName = elem.title ?: "MISSING_TOPIC"
                                    val chk = ToggleSetting(topic, optName, false)
                                    chk.enabled = elem.getValueByName("shouldSubscribe")?.value?.toBoolean() ?: false
                                    chk
                                } else {
                                    val optName = elem.title ?: "MISSING_TOPIC"
                                    ToggleSetting(topic, optName, checked)
                                }

                                prefsAdapter?.items?.add(toggle)
                            }
                        }
                    }
                }
            }
        }



        return view
    }

    companion object
}
