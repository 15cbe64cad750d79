/*
 * Shared contract for printers that take a print request as a ReadableMap.
 */
package com.evtenex.universal.transact;

import com.facebook.react.bridge.ReadableMap;

interface Printer {
    void print(ReadableMap details);
}
