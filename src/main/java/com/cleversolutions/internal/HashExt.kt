/*
 * Gives the MD5 of the string's UTF-8 bytes as 32 lowercase hex digits, or null on any failure.
 */
package com.cleversolutions.internal

import java.security.MessageDigest

fun String.toMD5Hash(): String? {
    return try {
        MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
    } catch (e: Throwable) {
        null
    }
}
