/*
 * Pairs a text and a direction with its own fresh CompletableDeferred for the string result.
 */
package com.nortarix.rn_peripherals.bluetooth

import kotlinx.coroutines.CompletableDeferred

data class Message(val message: String, val direction: Direction, val result: CompletableDeferred<String> = CompletableDeferred()) {
    enum class Direction { READ, WRITE }
}
