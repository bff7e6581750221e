/*
 * Holds an auth token and its expiry, both kept as strings.
 */
package com.velvetro.ccframework.renbetor.scapi.response

data class AuthResponse(val token: String, val expires: String)
