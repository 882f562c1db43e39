/*
 * Pairs a success flag and message with authorization data, which may be null.
 */
package com.ellatix.fqmusic.utils

data class AuthResult(
    val success: Boolean,
    val message: String,
    val data: AuthData?
)
