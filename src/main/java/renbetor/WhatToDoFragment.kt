/*
 * Shows a list of care recommendations for the current encounter's symptom topic and opens a
 * summary screen when one is tapped. onCreateView inflates the layout and starts a coroutine tied
 * to the view lifecycle. That coroutine reads the encounter from the host, looks up the topic and
 * passes it to buildItems. buildItems turns each disposition question into a Symptom and drops
 * those that do not fit the encounter's age and gender. The coroutine then sets the screen title,
 * builds the adapter and attaches it to the RecyclerView.
 */
package renbetor

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.nav.NavAnimations
import app.symptoms.SymptomAdapter
import app.renbetor.encounter.Symptom
import app.renbetor.encounter.SymptomEncounter
import app.util.AssetUtil
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SCTopic
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import kotlinx.coroutines.launch

class WhatToDoFragment : BaseCcFragment() {

    companion object {
        private const val TAG = "ACWhatToDoFrag"
    }

    /**
     * Set only inside the onCreateView coroutine, so it stays null until that coroutine runs and
     * whenever there is no host.
     */
    private var mProfile: SymptomEncounter? = null
    private var mTopic: SCTopic? = null
    private lateinit var mAdapter: SymptomAdapter
    /**
     * Backing list handed to the adapter; it is cleared before each refill, so recreating the view
     * does not duplicate rows.
     */
    private val mItems: MutableList<Symptom> = mutableListOf()

    /**
     * Flattens topic → dispositions → questions into one list in iteration order, so a topic with
     * 2 dispositions of 3 questions each yields up to 6 items. Fields from the disposition and
     * topic are copied into every item built from that disposition.
     */
    internal fun buildItems(topic: SCTopic): List<Symptom> {
        val items = mutableListOf<Symptom>()
        for (disposition in topic.dispositions) {
            val severity = disposition.level
            val code = topic.title
            val summary = disposition.text
            val dispoId = topic.id

            for (dispoQuestion in disposition.questions) {
                val symptom = Symptom()
                // add to Symptom
                symptom!!.age = severity
                symptom!!.code = code
                symptom!!.severity = dispoId
                symptom!!.summary = summary

                // disposition question
                symptom!!.id = dispoQuestion.id
                symptom!!.details = dispoQuestion.text ?: ""
                symptom!!.note = dispoQuestion.firstaidtitle
                symptom!!.category = dispoQuestion.firstaidid
                symptom!!.sortOrder = dispoQuestion.seq
                symptom!!.emergency = dispoQuestion.isUrgentCare
                symptom!!.name = dispoQuestion.telemedicine
                symptom!!.minAge = dispoQuestion.minAgeInDays
                symptom!!.maxAge = dispoQuestion.maxAgeInDays
                symptom!!.gender = dispoQuestion.gender


                // eliminate questions that don't match with age and gender
                if (ccHost?.getEncounter()?.age != -1 &&
                    ((ccHost?.getEncounter()?.age ?: -1) > (symptom!!.maxAge ?: Int.MAX_VALUE)
                            || (ccHost?.getEncounter()?.age ?: -1) < (symptom!!.minAge ?: 0)
                            || (ccHost?.getEncounter()?.gender != symptom!!.gender &&
                            symptom!!.gender != SCEHealthProfile.Gender.ANY &&
                            ccHost?.getEncounter()?.gender != SCEHealthProfile.Gender.ANY))
                ) {
                    // An encounter age of -1 turns off all filtering. A null maxAge or minAge
                    // leaves that bound open. For example, age 400 against maxAge 365 skips the
                    // item. An encounter gender of FEMALE against a question gender of MALE also
                    // skips it, unless either side is ANY.
                    continue
                }
                items.add(symptom)
            }
        }
        return items
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val root = inflater.inflate(LayoutIds.fragmentWhatToDo, container, false)
        val list = root.findViewById<RecyclerView>(ResIds.symptomList)

        // Created before the coroutine starts and dismissed once the topic lookup finishes.
        val progressDialog = context?.let { ccHost?.createLoadingDialog(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            // With no host the coroutine stops here, so the list never gets an adapter.
            val host = this@WhatToDoFragment.ccHost ?: return@launch
            mProfile = host.getEncounter()
            mProfile?.step = 2

            // See if there is a caretopic for this symptom
            // using the default symptom of 0
            val localeHelper = host.getLocaleHelper()
            mTopic = if (localeHelper != null) {
                // If the encounter has no symptom topic, the id "0" is used instead.
                val symptomid = mProfile?.findSymptomTopic()?.id ?: "0"
                localeHelper.getTopic(symptomid)
            } else null
            progressDialog?.dismiss()
            Log.d(TAG, "mTopic Title is ${mTopic?.title}")

            val title: String = mTopic?.title ?: ""
            this@WhatToDoFragment.title = title
            mItems.clear()

            mTopic?.let { mItems.addAll(buildItems(it));
                Log.d(TAG, "Add all was called") }

            // A missing file, a null map or a missing key yields false. Any exception while
            // loading also falls back to false.
            val includeHeaders = try {
                val configMap = AssetUtil.loadJsonFromDirectory(host, "config", "bart_mode.json")
                configMap?.getBoolean("include_headers_in_when_to_call") ?: false
            } catch (e: Exception) {
                Log.w(TAG, "could not load config/bart_mode.json using false")
                false
            }

            // Taps whose data is not a Symptom are ignored. For a Symptom, the encounter records
            // the selection before the summary screen is pushed, and the analytics event is sent
            // afterwards.
            mAdapter = SymptomAdapter(inflater, host) { item ->
                val symptom = item.data as? Symptom ?: return@SymptomAdapter
                mProfile?.selectSymptom(symptom)
                host.navigateTo(SymptomSummaryFragment(), NavAnimations(BaseFragment.NavMode.PUSH))
                val data = arrayOf(
                    "symptom" to symptom.details,
                    "recommended_action" to symptom.summary.orEmpty(),
                    "care_guide" to mTopic?.title.orEmpty(),
                    "age_group" to mProfile?.ageGroupValue.orEmpty()
                )
                // Sends four key/value pairs. Missing summary, title or age group values are sent
                // as empty strings.
                firebaseEvent("select_symptom", *data)
            }

            mAdapter.setItems(mItems, includeHeaders)
            list.adapter = mAdapter
            list.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        }
        return root
    }

    override fun onStart() {
        super.onStart()
        val host = ccHost
        // If there is no host, a null screen name is passed.
        firebaseScreenView(host?.getString(StringIds.whatToDoScreenName))
    }
}
