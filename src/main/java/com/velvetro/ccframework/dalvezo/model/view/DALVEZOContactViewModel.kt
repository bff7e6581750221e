/*
 * Builds a display-ready view of one contact by resolving a template's texts and element lists
 * against that contact's properties. The second constructor does all the work: it passes the
 * template's five texts through getTemplatedString, forms two image file names, then filters the
 * template's buttons and fields, keeping only elements whose texts and values resolve.
 * getTemplatedString is the single resolver, and it substitutes only when a whole text is one "$"
 * token.
 */
package com.velvetro.ccframework.dalvezo.model.view

open class DALVEZOContactViewModel {

    var template: DALVEZOContactViewTemplate? = null
    var contact: DALVEZOContact? = null

    var name: String? = null
    var title: String? = null
    var subtitle: String? = null
    var description: String? = null
    var message: String? = null
    var filename_img_hero: String? = null
    var filename_img_thumbnail: String? = null

    var buttons: MutableList<DALVEZOElement> = ArrayList<DALVEZOElement>()
    var fields: MutableList<DALVEZOElement> = ArrayList<DALVEZOElement>()

    /**
     * Leaves every text and reference null and both lists empty.
     */
    constructor()

    /**
     * Template texts that fail to resolve become null on this object, while failed elements are
     * left out of buttons or fields entirely.
     */
    constructor(contact: DALVEZOContact, template: DALVEZOContactViewTemplate) {
        buttons = ArrayList<DALVEZOElement>()
        fields = ArrayList<DALVEZOElement>()
        this.contact = contact
        this.template = template
        name = getTemplatedString(template.name, contact)
        title = getTemplatedString(template.title, contact)
        subtitle = getTemplatedString(template.subtitle, contact)
        description = getTemplatedString(template.description, contact)
        message = getTemplatedString(template.message, contact)

        // Joins the image definition's iid and ext with a dot, e.g. iid 42 and ext "jpg" give
        // "42.jpg"; the hero name uses image2_def and the thumbnail uses image_def.
        filename_img_hero = try { "${contact.image2_def?.iid}.${contact.image2_def?.ext}" } catch (e: Exception) {null}
        filename_img_thumbnail = try { "${contact.image_def?.iid}.${contact.image_def?.ext}" } catch (e: Exception) {null}

        // An element is kept only if its texts and all its non-null values resolve
        buttons.clear()
        // The element objects come straight from the template's list and are rewritten in place,
        // so the template afterwards holds the resolved texts too; a null list yields no buttons.
        for (element in template.buttons ?: listOf<DALVEZOElement>()) {

            element.title = getTemplatedString(element.title, contact)
            // A button needs only its title, e.g. a title of "$email" on a contact with no email
            // resolves to null and drops the button.
            var ok = element.title != null

            if (ok) {
                val values = ArrayList<DALVEZOValue>()
                // A value whose raw text is null stays null and is not a failure; after a failure
                // the loop still rewrites the remaining values, even though the element will be
                // discarded.
                for (value in element.values) {

                    val raw = value.value
                    if (raw != null) {
                        value.value = getTemplatedString(raw, contact)
                        if (value.value == null)
                            ok = false
                    }

                    values.add(value)
                }
                element.values = values
            }
            if (ok)
                buttons.add(element)
        }

        fields.clear()
        for (element in template.fields ?: listOf<DALVEZOElement>()) {

            element.title = getTemplatedString(element.title, contact)
            element.subtitle = getTemplatedString(element.subtitle, contact)
            // Both texts must resolve, so a field whose template subtitle is null is always
            // dropped, because null input resolves to null.
            var ok = element.title != null && element.subtitle != null

            if (ok) {
                val values = ArrayList<DALVEZOValue>()
                for (value in element.values) {

                    val raw = value.value
                    if (raw != null) {
                        value.value = getTemplatedString(raw, contact)
                        if (value.value == null)
                            ok = false
                    }

                    values.add(value)
                }
                element.values = values
            }
            if (ok)
                fields.add(element)
        }
    }

    /**
     * Resolves one text: null stays null, text without "$" is returned unchanged, and text that
     * exactly equals a listed token becomes the matching contact property. Any other text with "$"
     * gives null, e.g. "$city" on a contact in Austin gives "Austin" but "City: $city" gives null.
     * A token whose property is null also gives null, which the constructor treats as a failed
     * resolution.
     */
    private fun getTemplatedString(input: String?, contact: DALVEZOContact): String? {

        if (input == null) {
            return null
        }

        if (!input.contains("$")) {
            return input
        }

        var output: String? = null
        try {
            // Matches the entire string, so surrounding spaces or extra characters leave a token
            // unrecognized.
            when (input) {
                "\$iid" ->             output = contact!!.iid
                "\$ext_id" ->          output = contact!!.ext_id
                "\$ext_id2" ->         output = contact!!.ext_id2
                "\$type" ->            output = contact!!.type
                "\$sub_type" ->        output = contact!!.sub_type
                "\$salutation" ->      output = contact!!.salutation
                "\$first_name" ->      output = contact!!.first_name
                "\$middle_name" ->     output = contact!!.middle_name
                "\$last_name" ->       output = contact!!.last_name
                "\$suffix" ->          output = contact!!.suffix
                "\$degree" ->          output = contact!!.degree
                "\$short_title" ->     output = contact!!.short_title
                "\$title" ->           output = contact!!.title
                "\$subtitle" ->        output = contact!!.subtitle
                "\$address" ->         output = contact!!.address
                "\$address2" ->        output = contact!!.address2
                "\$city" ->            output = contact!!.city
                "\$state" ->           output = contact!!.state
                "\$zip" ->             output = contact!!.zip
                "\$zip4" ->            output = contact!!.zip4
                "\$latitude" ->        output = contact!!.latitude
                "\$longitude" ->       output = contact!!.longitude
                "\$address_returns" -> output = contact!!.address_returns
                "\$office_phone" ->    output = contact!!.office_phone
                "\$mobile_phone" ->    output = contact!!.mobile_phone
                "\$other_phone" ->     output = contact!!.other_phone
                "\$home_phone" ->      output = contact!!.home_phone
                "\$email" ->           output = contact!!.email
                "\$specialties" ->     output = contact!!.specialties
                "\$insurance" ->       output = contact!!.insurance
                "\$tags" ->            output = contact!!.tags
                "\$url1" ->            output = contact!!.url1
                "\$url2" ->            output = contact!!.url2
                "\$url3" ->            output = contact!!.url3
                "\$description" ->     output = contact!!.description
                "\$custom_map_url" ->  output = contact!!.custom_map_url
                "\$custom_map_url2" -> output = contact!!.custom_map_url2
                "\$notes" ->           output = contact!!.notes
                "\$hours" ->           output = contact!!.hours
                "\$office_locations" ->output = contact!!.office_locations
                "\$image_url" ->       output = contact!!.image_url
                "\$image_url2" ->      output = contact!!.image_url2
                "\$message" ->         output = contact!!.message
                "\$cust1" ->           output = contact!!.cust1
                "\$cust2" ->           output = contact!!.cust2
                "\$cust3" ->           output = contact!!.cust3
                "\$cust4" ->           output = contact!!.cust4
                "\$cust5" ->           output = contact!!.cust5
                "\$cust6" ->           output = contact!!.cust6
                "\$cust7" ->           output = contact!!.cust7
                "\$cust8" ->           output = contact!!.cust8
            }
        } catch (e: Exception) {
            // The exception is printed and null is returned.
            e.printStackTrace()
        }
        return output
    }

    companion object {
        private const val TAG = "DALVEZOContactViewModel"
    }
}
