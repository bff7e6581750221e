/*
 * Wraps a list of ParentAdviceTitle entries; an empty list is still valid.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class ParentAdviceTableResponse(
        val titles: List<ParentAdviceTitle>
)
