/*
 * Possible states, from uninitialized or unsupported through on and scanning.
 */
package com.nortarix.rn_peripherals

enum class RnpState {
    UNINITIALIZED,
    UNAUTHORIZED,
    UNSUPPORTED,
    OFF,
    ON,
    SCANNING
}
