/*
 * Wraps a single Topic as the value of its topic property.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class TopicResponse(
    val topic: Topic)
