/*
 * Two-value enum naming whether an operation reads or writes.
 */
package com.nortarix.rn_peripherals.bluetooth

enum class Behavior { READ, WRITE }
