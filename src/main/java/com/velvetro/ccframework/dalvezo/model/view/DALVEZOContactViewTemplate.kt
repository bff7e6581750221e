package com.velvetro.ccframework.dalvezo.model.view

/**
 * Source texts and element lists for DALVEZOContactViewModel; texts may hold whole-string "$"
 * tokens.
 */
class DALVEZOContactViewTemplate {
    var iid: String? = null
    var name: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var message: String? = null

    var buttons: List<DALVEZOElement>? = null
    var fields: List<DALVEZOElement>? = null
}
