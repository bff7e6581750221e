/*
 * Builds an indexed list of SelectableItem, either from a JSON array of categories or from a
 * body-area list filtered by patient age group. Entries can then be looked up by position or by
 * id.
 */
package com.velvetro.ccframework.renbetor.data.content

import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import org.json.JSONArray

class SelectableItemList {
    private val items = mutableListOf<SelectableItem>()

    constructor(jsonArray: JSONArray? = null) {
        if (jsonArray != null) {
            items.clear()
            for (i in 0 until jsonArray.length()) {
                val title = jsonArray.getJSONObject(i).getString("category")
                // The item id is the position as a string, so the third entry gets "2"; the JSON
                // "id" goes into bodyAreaId instead. A missing "category" or "id" throws out of
                // the constructor, because nothing here catches it.
                val id = ""+i
                val bodyAreaId = jsonArray.getJSONObject(i).getString("id")
                items.add(SelectableItem(title,id,"",bodyAreaId))
            }
        }
    }

    constructor(isPeds: Boolean, bodyAreaList: SCBodyAreaList? = null) {
        if(bodyAreaList!=null){
            for(i in 0 until bodyAreaList.size()){
                val bodyArea = bodyAreaList[i]
                // Null entries are skipped; isPeds decides whether showForPeds or showForAdults
                // controls inclusion.
                if(bodyArea!=null && ((isPeds && bodyArea.showForPeds()) || (!isPeds && bodyArea.showForAdults()))) {
                    val title = bodyArea.title ?: ""
                    val id = bodyArea.id ?: ""
                    val imageName = bodyArea.imgName ?: ""
                    // A missing gender becomes ANY, so every item built this way has a non-null
                    // gender.
                    val genderType = bodyArea.gender ?: SCEHealthProfile.Gender.ANY
                    items.add(SelectableItem(title,id,imageName,genderType))
                }
            }
        }
    }

    operator fun get(i: Int): SelectableItem {
        return (items[i])
    }

    /**
     * With duplicate ids, the first matching item is returned.
     */
    fun getById(id: String): SelectableItem? {
        for (i in items) {
            if (i.id == id)
                return i
        }
        return null
    }

    fun size(): Int {
        return (items.size)
    }

}
