/*
 * Immutable holder for a topic's id, title and active flag.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class AlternateTopic(val id: String, val title: String, val active: Boolean)
