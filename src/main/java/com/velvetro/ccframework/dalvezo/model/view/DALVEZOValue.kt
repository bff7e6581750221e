package com.velvetro.ccframework.dalvezo.model.view

import json.JsonableBase

/**
 * One named, typed value of an element (for example mode, view, resource, template or title).
 */
class DALVEZOValue : JsonableBase() {
    /**
     * As String properties, their setters are ones populateFromJson fills; keys absent from the
     * JSON leave them null.
     */
    var name: String? = null
    var type: String? = null
    var value: String? = null
}
