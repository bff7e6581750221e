/*
 * Carries a list of Title values under one titles property.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class TopicTableResponse(
    val titles: List<Title>
)
