/*
 * Image entry holding an id, title, thumbref and top4 flag.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class Image(val id: String, val title: String, val thumbref: String, val top4: Boolean)
