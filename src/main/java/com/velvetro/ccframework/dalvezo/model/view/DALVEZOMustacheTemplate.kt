/*
 * Holds a template's title, style and body text, all nullable and unset by default.
 */
package com.velvetro.ccframework.dalvezo.model.view

class DALVEZOMustacheTemplate {
    var title: String? = null
    var style: String? = null
    var body: String? = null
}
