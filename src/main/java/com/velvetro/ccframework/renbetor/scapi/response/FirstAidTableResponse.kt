/*
 * Wraps the list of FirstAidTitle entries that make up the table.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class FirstAidTableResponse(val titles:List<FirstAidTitle>)
