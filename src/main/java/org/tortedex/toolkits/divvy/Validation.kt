/*
 * Turns a plain message into a failed Result, so callers can report an error without throwing.
 */
package org.tortedex.toolkits.divvy

/**
 * T is never used, so the call fits any expected Result type.
 */
fun <T> failureMessage(message: String): Result<T> = Result.failure(Throwable(message))
