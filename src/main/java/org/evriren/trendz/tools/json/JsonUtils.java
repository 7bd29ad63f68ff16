/*
 * Shares one static Jackson ObjectMapper and turns its checked processing errors into unchecked
 * ones. getObjectMapper hands out that same instance, so settings a caller changes on it also
 * change toJson and fromJson everywhere.
 */
package org.evriren.trendz.tools.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One shared ObjectMapper for code outside Spring's message conversion. Failures come back as
 * IllegalArgumentException.
 */
public class JsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return mapper;
    }

    public static String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialize to JSON: " + value, e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            // The message carries the whole input text, so large or sensitive payloads end up in
            // the exception.
            throw new IllegalArgumentException("Could not deserialize JSON to " + clazz.getSimpleName() + ": " + json, e);
        }
    }
}
