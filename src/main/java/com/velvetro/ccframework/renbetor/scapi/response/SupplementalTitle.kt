/*
 * Holds three strings per supplemental entry; age is text, not a number.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class SupplementalTitle(
        val id: String,
        val title: String,
        val age: String
)
