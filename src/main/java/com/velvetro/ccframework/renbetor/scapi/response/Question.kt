/*
 * Describes one question with a sequence number, care-setting flags, a gender string and an age
 * range given in days.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class Question(
        val id: String,
        val sequence: Int,
        val telemedicine: String,
        val text: String,
        val urgentCare: Boolean,
        val minAgeInDays: Int,
        val maxAgeInDays: Int,
        val gender: String,
        val retailClinic: Boolean,
        val normal1: String
)
