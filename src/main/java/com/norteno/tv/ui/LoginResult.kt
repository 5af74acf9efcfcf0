/*
 * Immutable data class holding a login success flag and a message, and it compares both.
 */
package com.norteno.tv.ui

data class LoginResult(val success: Boolean, val message: String)
