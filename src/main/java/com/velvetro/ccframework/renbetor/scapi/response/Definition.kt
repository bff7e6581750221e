/*
 * Wraps a list of detail strings for one definition entry.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class Definition(val detail: List<String>)
