/*
 * Describes one advice title; the keywords list stays mutable after construction.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class ParentAdviceTitle(
        val id: String,
        val title: String,
        val category: String,
        val system: String,
        val keywords: MutableList<String>
)
