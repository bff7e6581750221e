/*
 * Holds one topic's text, classification and age limits in days as an immutable data class value.
 */
package com.velvetro.ccframework.renbetor.scapi.response

/**
 * Only images and firstAid are nullable, so readers must handle null there; every other field is
 * non-null.
 */
data class Topic(
    val id: String,
    val title: String,
    val pediatric: Boolean,
    val gender: String,
    val copyright: String,
    val author: String,
    val definition: Definition,
    val alternateTopics: List<AlternateTopic>,
    val images: List<Image>?,
    val firstAid: List<String>?,
    val dispositions: List<Disposition>,
    val advice: Advice,
    val background: String,
    val bodyareas: List<String>,
    val keywords: List<String>,
    val minAgeInDays: Int,
    val maxAgeInDays: Int,
    val maxAgeDays: Int,
    val minAgeDays: Int,
    val snomed: String,
    val snomed_description: String,
    val system_topic: String,
    val active: Boolean
)
