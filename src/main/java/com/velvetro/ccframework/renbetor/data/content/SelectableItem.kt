/*
 * Holds one selectable entry: a title and an id always, plus an optional image name paired with
 * either a body-area id or a gender, depending on which constructor is used.
 */
package com.velvetro.ccframework.renbetor.data.content

import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile

class SelectableItem {
    val title: String
    val id: String
    var gender: SCEHealthProfile.Gender? = null
        private set
    var imageName = ""
        private set
    /**
     * Set only by the constructor that takes a body-area id; it has no getter, so nothing outside
     * this class can read it.
     */
    private var bodyAreaId  = ""

    constructor(title: String, id: String) {
        this.title = title
        this.id = id
    }

    constructor(title: String, id: String, imageName: String, bodyAreaId: String) : this(title,id) {
        this.imageName = imageName
        this.bodyAreaId = bodyAreaId
    }

    /**
     * Gender is set only here; the other constructors leave it null.
     */
    constructor(title: String, id: String, imageName: String, genderType: SCEHealthProfile.Gender) : this(title,id) {
        this.imageName = imageName
        this.gender = genderType
    }
}
