/*
 * Holds one parent advice entry as six strings; equality compares all six fields.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class ParentAdviceResponse(
        val id: String,
        val title: String,
        val category: String,
        val system: String,
        val text: String,
        val copyright: String
)
