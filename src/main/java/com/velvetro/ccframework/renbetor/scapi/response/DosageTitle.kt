/*
 * Immutable id and title pair naming one dosage entry.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class DosageTitle(val id: String, val title: String)
