/*
 * Holds an image definition's id, platform, type, name, change data, size, extension and resource.
 * All are plain mutable properties that default to zero, false or null.
 */
package com.velvetro.ccframework.dalvezo.model.view

import json.JsonableBase

class DALVEZOImageDef : JsonableBase() {

    var iid: Int = 0
    var platform: String? = null
    var type: String? = null
    var name: String? = null
    var modified: Long = 0
    var modified_by: Long = 0
    var active: Boolean = false
    var width: Int = 0
    var height: Int = 0
    var ext: String? = null
    var resource: String? = null
    var alt_name: String? = null
}
