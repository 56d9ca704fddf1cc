/*
 * Failure categories that ProfileException carries and uses as its message.
 */
package com.dortanor.xtv.data.profiles

enum class ProfileError {
    NETWORK,
    SESSION_EXPIRED,
    PIN_REQUIRED,
    PIN_INCORRECT,
    LOCKED,
    NOT_ENABLED,
    SERVER,
    UNKNOWN
}
