/*
 * JSON reading and writing for the REST API (v3) code, with unchecked errors.
 */
package kd.bos.open.v3.core.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Every method shares one configured mapper. Each rethrows Jackson's checked exceptions as
 * IllegalArgumentException carrying the message and the cause, so callers need no try blocks.
 */
public class JacksonHelper {
    /**
     * Built once and shared. With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields that the target
     * class lacks are skipped instead of failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Null or blank text reads as null. */
    public static <T> T readValue(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Follows the same null-and-blank rule and error wrapping as the class form, with the target
     * given as a type reference.
     */
    public static <T> T readValue(String json, KTypeReference<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Unlike readValue, this makes no blank check, so blank text is passed straight to Jackson.
     */
    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Indented output from Jackson's default pretty printer; writeValueAsString gives the compact
     * form.
     */
    public static String writeValueAsPrettyString(Object value) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
