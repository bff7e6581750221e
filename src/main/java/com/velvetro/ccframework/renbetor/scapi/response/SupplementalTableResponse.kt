/*
 * Wraps the SupplementalTitle entries in a read-only List.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class SupplementalTableResponse(
        val titles: List<SupplementalTitle>
)
