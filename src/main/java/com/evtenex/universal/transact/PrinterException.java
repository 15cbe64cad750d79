package com.evtenex.universal.transact;

@SuppressWarnings("serial")
class PrinterException extends Exception {
    /**
     * Sent to JavaScript as statusCode in the PRINT_FAILURE event.
     */
    int statusCode;

    /**
     * Constructor for printing errors. The code explains which pattern of failure we have experienced.
     *
     * @param message The detailed messages associated to this printing exception.
     * @param code    A code which tells the type of failure.
     */
    PrinterException(String message, int code) {
        super(message);
        statusCode = code;
    }
}
