/*
 * Wraps the list of DosageTitle entries that make up the table.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class DosageTableResponse(val titles: List<DosageTitle>)
