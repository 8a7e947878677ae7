package io.onthe.media.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for the query, so its commas, colons and brackets cannot break the event syntax.
 * A null value gives an empty string.
 */
class ValueEncoder {

    static String enc(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
