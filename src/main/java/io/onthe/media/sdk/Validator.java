/*
 * Checks tracking inputs before a request is built, returning an ErrorCode and recording the
 * message of the latest failure for getLastErrorString. validate checks in this order: base
 * params, event type, field value types, url, then page title, and the first failure is returned.
 * validateExtendedParams checks only the event name and field value types.
 */
package io.onthe.media.sdk;

import java.util.Map;

class Validator {

    /**
     * Not reset on success, so it still holds the message of the most recent failure.
     */
    private String lastErrorString = "";

    public ErrorCode validate(IoSdkStandartEvents eventType, RequireParams requireParams, Map<String, Object> additionalFields) {

        if(!requireParams.validateBaseParams()) {
            lastErrorString = requireParams.getErrorString();
            return ErrorCode.REQUIRE_PARAMS_ERROR;
        }
        if (eventType == null) {
            lastErrorString = "Event is null";
            return ErrorCode.EVENT_TYPE_ERROR;
        }
        // A null map passes this check; it has no url, so the url check below refuses it.
        if (hasInvalidAdditionalFields(additionalFields)) {
            lastErrorString = "additional fields invalid params. Should be string or array of string";
            return ErrorCode.INVALID_ADDITIONAL_FIELD_ERROR;
        }
        // The url must be a single String; a String[] url passes the type check above but fails
        // here.
        if (additionalFields == null || additionalFields.get(RequireParams.urlKey) == null || !(additionalFields.get(RequireParams.urlKey) instanceof String)) {
            lastErrorString = "url is null";
            return ErrorCode.URL_ERROR;
        }
        if (additionalFields.get(RequireParams.pageKey) == null || !(additionalFields.get(RequireParams.pageKey) instanceof String)) {
            lastErrorString = "page title is null";
            return ErrorCode.PAGE_TITLE_ERROR;
        }

        return ErrorCode.NO_ERROR;
    }

    public ErrorCode validateExtendedParams(String eventString, Map<String, Object> additionalFields) {
        if (eventString == null) {
            lastErrorString = "even is null";
            return ErrorCode.EVENT_TYPE_ERROR;
        }
        if (hasInvalidAdditionalFields(additionalFields)) {
            lastErrorString = "additional fields invalid params. Should be string or array of string";
            return ErrorCode.INVALID_ADDITIONAL_FIELD_ERROR;
        }

        return ErrorCode.NO_ERROR;
    }

    public String getLastErrorString() {
        return lastErrorString;
    }

    /**
     * Returns true at the first value that is neither String nor String[]. A null value counts as
     * invalid because instanceof is false for null.
     */
    private boolean hasInvalidAdditionalFields(Map<String, Object> fields) {
        if (fields == null) return false;
        for (Object field : fields.keySet()) {
            Object data = fields.get(field);
            if (!(data instanceof String) && !(data instanceof String[]))
                return true;
        }
        return false;
    }
}
