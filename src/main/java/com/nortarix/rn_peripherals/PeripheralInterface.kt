package com.nortarix.rn_peripherals

const val CLOSE_EVENT = "END"
/**
 * Evaluates to 60000.0 as a Double, so comparisons against it are floating point.
 */
const val MAX_DISCOVERY_PERIOD = 60.0 * 1000.0
