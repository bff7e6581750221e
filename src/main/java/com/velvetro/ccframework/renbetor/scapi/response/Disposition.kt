/*
 * Pairs a level and text with the list of Questions.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class Disposition(val level: Int, val text: String, val questions: List<Question>)
