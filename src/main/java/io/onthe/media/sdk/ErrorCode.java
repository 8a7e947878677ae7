package io.onthe.media.sdk;

/**
 * Result of Validator: NO_ERROR lets an event be sent, every other code refuses it.
 */
public enum ErrorCode {
    NO_ERROR,
    URL_ERROR,
    PAGE_TITLE_ERROR,
    EVENT_TYPE_ERROR,
    REQUIRE_PARAMS_ERROR,
    INVALID_ADDITIONAL_FIELD_ERROR
}
