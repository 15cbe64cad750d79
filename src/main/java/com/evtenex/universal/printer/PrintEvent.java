/*
 * Outcomes of a print request; PrinterModule sends their names to JavaScript through the promise.
 */
package com.evtenex.universal.printer;

enum PrintEvent {
    STARTED, UNSUPPORTED, UNSUPPORTED_FORMAT, FAILED_TO_LOAD, PATH_UNSPECIFIED, FILE_NOT_FOUND
}
