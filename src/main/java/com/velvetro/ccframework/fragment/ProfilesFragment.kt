/*
 * Lists the saved health profiles and sends the user to a profile editor or the privacy policy.
 * onCreateView loads a fresh SCEHealthProfileList from the host and turns each profile into a
 * ListItem that carries the profile as its data. It hands these to an IconRowAdapter, whose click
 * callback opens ProfileFragment for the tapped profile. All of this needs ccHost to be non-null;
 * otherwise the bare inflated layout is returned.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.nav.NavAnimations
import app.symptoms.IconRowAdapter
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.BaseFragment
import app.adapter.ListItem
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList

class ProfilesFragment : BaseCcFragment() {
    private var healthProfileList: SCEHealthProfileList? = null
    private var adapter: IconRowAdapter? = null
    private var infoButton: LinearLayout? = null
    private var infoIcon: TextView? = null
    private var privacyPolicyUrl: String? = null

    override
    fun onStart() {
        super.onStart()
        val ccHost: CCHostActivity? = ccHost
        // Logs the screen view each time the fragment starts, using the localized screen name.
        firebaseScreenView(ccHost?.getString(StringIds.screen_profiles))
    }



    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstance)

        val view: View = inflater.inflate(LayoutIds.fragment_profiles, container, false)

        val ccHost: CCHostActivity? = ccHost

        if (ccHost != null) {
            val title: String = ccHost.getString(StringIds.title_profiles)
            this.title = title

            // Read once here; the info button's click handler later uses this stored value, which
            // may be null.
            privacyPolicyUrl = ccHost.getAppConfig()?.privacy_policy_url

            val recyclerview: RecyclerView = view.findViewById(ResIds.profiles_recycler)
            val addProfileLayout: LinearLayout = view.findViewById(ResIds.profiles_layout)
            val addProfileButton: LinearLayout = view.findViewById(ResIds.add_profile_button)
            val addProfileIcon: TextView = view.findViewById(ResIds.add_profile_icon)
            val emptyText: TextView = view.findViewById(ResIds.profiles_text)
            infoButton = view.findViewById(ResIds.info_button)
            infoIcon = view.findViewById(ResIds.info_icon)

            // Loaded on every view creation, so coming back to this screen shows profiles added in
            // the editor.
            healthProfileList = SCEHealthProfileList()
            healthProfileList!!.load(ccHost)
            // With no profiles the recycler gets no adapter, and the profile layout and hint text
            // keep whatever the layout file gives them.
            if ((healthProfileList?.size() ?: 0) > 0) {
                adapter = IconRowAdapter(inflater, ccHost) { item ->
                    val profile = item.data as? SCEHealthProfile
                    val profileId = profile?.id
                    val fragment = ProfileFragment().apply {
                        // A profile without an id is opened with "0".
                        setHealthProfileId(profileId ?: "0")
                    }
                    ccHost.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
                }
                val items = mutableListOf<ListItem>()
                healthProfileList?.profiles?.forEach { profile ->
                    items.add(ListItem(profile.name ?: "", profile.id?.hashCode() ?: 0).also { it.data = profile })
                }
                adapter?.setItems(items)
                recyclerview.adapter = adapter
                // The 1 is DividerItemDecoration.VERTICAL, which draws dividers between stacked
                // rows.
                recyclerview.addItemDecoration(DividerItemDecoration(context, 1))
                addProfileLayout.visibility = View.VISIBLE
                emptyText.text = ccHost.getString(StringIds.profiles_hint)
            }

            addProfileIcon.setTypeface(ccHost.iconTypefaces?.getTypeface("fontawesome"))
            addProfileIcon.setText(ccHost.getIconGlyph(2000, "fa-user-plus"))

            addProfileButton.setOnClickListener { v: View? ->
                val profileFragment = ProfileFragment()
                ccHost.navigateTo(profileFragment, NavAnimations(BaseFragment.NavMode.PUSH))
            }

            infoIcon?.setTypeface(ccHost.iconTypefaces?.getTypeface("fontawesome"))
            infoIcon?.setText(ccHost.getIconGlyph(2000, "fa-info-circle"))
            infoButton?.setOnClickListener { v: View? ->
                val action = ACOpenURLAction(ccHost)
                action.url = privacyPolicyUrl
                action.execute()
            }
        }

        return view
    }

    companion object
}
