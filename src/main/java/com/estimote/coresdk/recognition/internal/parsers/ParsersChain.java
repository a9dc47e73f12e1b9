/*
 * Runs scan records through an ordered set of parsers and stops at the first one whose parse
 * returns true.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import java.util.LinkedHashSet;
import java.util.Set;

public class ParsersChain {

    /**
     * The LinkedHashSet keeps insertion order, which is the try order, and ignores a parser added
     * twice.
     */
    private Set<Parser> parsers;

    /**
     * size is only the initial capacity, not a limit.
     */
    public ParsersChain(int size) {
        parsers = new LinkedHashSet<>(size);
    }

    public void addParser(Parser parser) {
        parsers.add(parser);
    }

    public boolean process(UnparsedScanRecord scanResult) {
        for (Parser parser : parsers) {
            if (parser.parse(scanResult)) {
                return true;
            }
        }
        return false;
    }

    public boolean removeParser(Parser parser) {
        return parsers.remove(parser);
    }

    public int size() {
        return parsers.size();
    }

}
