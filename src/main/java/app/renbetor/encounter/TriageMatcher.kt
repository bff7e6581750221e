/*
 * Turns triage options into display elements for the encounter's current symptom. The constructor
 * sorts the passed list in place by ordinal, so the caller's list is reordered as well.
 * buildElements keeps the element of each option that matches, sets the titles of call elements
 * from host-formatted text, and passes the result to the host for contact filtering.
 */
package app.renbetor.encounter

import app.host2.CCHostActivity
import com.pelrolin.myach.R.array as TextFormatRes
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.renbetor.data.encounter.SCETriageOption

class TriageMatcher(triageOptionsList: MutableList<SCETriageOption>) {

  /**
   * This is the same list object as the constructor argument, so the sort in init also orders this
   * field.
   */
  private val triageOptions: List<SCETriageOption> = triageOptionsList

  init {
      // A list with zero or one option is left unsorted.
      if (triageOptionsList.size > 1) {
          triageOptionsList.sortWith(compareBy({ it.ordinal }))
      }
  }


  fun buildElements(encounter: SymptomEncounter, ccHost: CCHostActivity): List<DALVEZOElement> {
      val triageElements = ArrayList<DALVEZOElement>()
      for(opt in triageOptions.iterator()){
          // Only the symptom at index 0, the most recently selected, is matched. An empty
          // selection throws IndexOutOfBoundsException here.
          if(opt.isMatch(encounter.state.selectedSymptoms[0])) {
              // A matching option with no element is skipped. The title is written into the
              // option's own element object.
              opt.element?.let {
                  if(it.type == "callDentist"){
                      it.title = ccHost.formatEncounterString(TextFormatRes.call_dentist_title,encounter)
                  }else if(it.type == "callDoctor"){
                      it.title = ccHost.formatEncounterString(TextFormatRes.call_doctor_title,encounter)
                  }
                  triageElements.add(it)
              }
          }
      }

      // The host's filter decides the final list, which may hold fewer elements than were
      // collected.
      return ccHost.filterContactOptions(triageElements, encounter)
  }


  companion object {


  }

}
