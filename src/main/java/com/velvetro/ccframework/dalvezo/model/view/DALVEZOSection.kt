/*
 * Describes one menu section: header and footer text, a header image id and definition, and the
 * elements it lists.
 */
package com.velvetro.ccframework.dalvezo.model.view

class DALVEZOSection {
    var hdr_title: String? = null

    var hdr_align: String? = null

    var hdr_img: Int = 0

    var hdr_img_def: DALVEZOImageDef? = null

    var ftr_title: String? = null

    var elements: List<DALVEZOElement>? = null
}
