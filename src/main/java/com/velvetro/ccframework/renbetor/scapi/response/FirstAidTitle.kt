/*
 * One first-aid entry with id, title, thumbref, life-threatening flag and keywords.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class FirstAidTitle(
        val id: String,
        val title: String,
        val thumbref: String,
        val lifethreatening:Boolean,
        val keywords:List<String>)
