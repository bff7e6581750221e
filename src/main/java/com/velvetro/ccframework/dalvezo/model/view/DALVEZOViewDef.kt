/*
 * Holds a view's id, name, title, type, active flag and the minimum framework version for each
 * platform.
 */
package com.velvetro.ccframework.dalvezo.model.view

class DALVEZOViewDef {
    var id = 0
    var name: String? = null
    var title: String? = null
    var type: String? = null
    var min_fw_ios: String? = null
    var min_fw_android: String? = null
    var active = false
}
