/*
 * Immutable holder pairing an advice title with its body text.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class Advice(val title: String, val text: String)
