/*
 * Models a menu with its metadata, view definition and sections. Onboarding pages search the
 * elements of its first section for a parent tile.
 */
package com.velvetro.ccframework.dalvezo.model.view

class DALVEZOMenu {
    var active: Boolean = false

    var iid: Int = 0

    var platform: String? = null

    var modified: Long = 0

    var modified_by: Long = 0

    var org_code: String? = null

    var view_id: Int = 0

    var title: String? = null
    var view_def: DALVEZOViewDef? = null

    var sections: List<DALVEZOSection>? = null
}
