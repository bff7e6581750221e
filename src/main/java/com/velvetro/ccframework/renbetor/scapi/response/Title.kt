/*
 * Describes one title with flags, keyword lists and an age range in days; copy() shares both
 * mutable lists.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class Title(
        val id: String,
        val title: String,
        val pediatric: Boolean,
        val gender: String,
        val specialtopic: Boolean,
        val bodyareas: MutableList<String>,
        val keywords: MutableList<String>,
        val minAgeInDays: Int,
        val maxAgeInDays: Int,
        val active: Boolean
)
