/*
 * An exception that carries a numeric string code beside its message and optional cause. The
 * companion holds fixed instances for known failures. It also has factories that build coded
 * exceptions from a custom message, a parameter name, or an underlying throwable.
 */
package com.nortarix.rn_peripherals

class PeripheralException(private val _code: String, message: String, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * Destructuring as val (code, err) yields the code and this same exception object.
     */
    operator fun component1() = _code
    operator fun component2() = this

    companion object {
        /**
         * Shared instances are reused on every throw, so each keeps the stack trace captured when
         * the companion was initialized.
         */
        val UNEXPECTED = PeripheralException("0", "An unexpected error occurred")
        val UNINITIALIZED = PeripheralException("6", "uninitialized")
        val UNKNOWN_DISCOVERY_CHANNEL =
            PeripheralException("8", "value of channel option must match value returned from discoverDevices")
        val UNKNOWN_CONNECTION_HANDLE =
            PeripheralException("9", "value of handle option must match value returned from connect")
        val UNKNOWN_SUBSCRIPTION_HANDLE = PeripheralException(
            "10",
            "value of handle option must match value returned from subscribe"
        )
        val NOT_YET_IMPLEMENTED = PeripheralException("11", "This method is not yet implemented")

        fun custom(msg: String) = PeripheralException("12", msg)
        /**
         * Keeps the original throwable as cause; a null message falls back to the fixed text.
         */
        fun from(cause: Throwable) = PeripheralException(
            "13", cause.message ?: "unexpected internal exception", cause
        )

        fun missingParameter(param: String) = PeripheralException("14", "required parameter $param was missing")
        fun invalidParameterType(param: String, expected: String) =
            PeripheralException("15", "parameter $param did not have expected type $expected")

        fun invalidParameterFormat(param: String, expected: String) =
            PeripheralException("16", "parameter $param did not have expected format $expected")
    }
}
