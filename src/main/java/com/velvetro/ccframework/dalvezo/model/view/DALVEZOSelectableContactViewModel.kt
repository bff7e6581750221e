/*
 * Extends the contact view model with a display label, built by copying an existing model's fields
 * into a new instance.
 */
package com.velvetro.ccframework.dalvezo.model.view

class DALVEZOSelectableContactViewModel : DALVEZOContactViewModel {

    private var labelValue: String? = null
    /**
     * Falls back to DEFAULT_LABEL when no label was given, as with the no-argument constructor.
     */
    val label: String
        get() { 
            labelValue?.let {
                return it
            }
            return DEFAULT_LABEL
        }
    
    constructor()
    /**
     * Copies the fields one by one. A field added to the parent model must also be added here, or
     * the copy leaves it unset.
     */
    constructor(model: DALVEZOContactViewModel, label: String) : super() {
        name = model.name
        title = model.title
        subtitle = model.subtitle
        description = model.description
        message = model.message
        filename_img_hero = model.filename_img_hero
        filename_img_thumbnail = model.filename_img_thumbnail
        buttons = model.buttons
        fields = model.fields
        contact = model.contact
        template = model.template
        labelValue = label
    }
    
    companion object {
        val DEFAULT_LABEL = "Office"
    }
}
