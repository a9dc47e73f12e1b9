/*
 * Single-method contract the chain calls; returning true keeps later parsers from seeing the
 * record.
 */
package com.estimote.coresdk.recognition.internal.parsers;

public interface Parser {
    boolean parse(UnparsedScanRecord scanResult);
}
