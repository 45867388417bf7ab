package com.pb.spectrum.discovery.common;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * String helpers for values written into JSON documents.
 */
public final class ESStringUtil {

    private ESStringUtil() {
    }

    /**
     * Escapes quotes, backslashes and control characters so the text can stand in a JSON string.
     */
    public static String getJsonWithSpecialCharsEscaped(String value) {
        // Jackson's encoder returns the escaped characters without surrounding quotes; callers add
        // the quotes themselves.
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }
}
