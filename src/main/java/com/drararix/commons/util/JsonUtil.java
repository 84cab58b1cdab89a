/*
 * Wraps one shared ObjectMapper and turns Jackson's checked JsonProcessingException into
 * IllegalArgumentException, so callers need no try block.
 */
package com.drararix.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON conversion on Jackson; failures are rethrown unchecked.
 */
public final class JsonUtil {

    /**
     * Created once and never reconfigured, so all threads can share it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The TypeReference keeps generic types such as Map<String, Object> that a plain Class cannot
     * express.
     */
    public static <T> T toObject(String json, TypeReference<T> valueTypeRef) {
        try {
            return MAPPER.readValue(json, valueTypeRef);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
