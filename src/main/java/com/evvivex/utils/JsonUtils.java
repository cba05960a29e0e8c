/*
 * Converts objects to JSON text and back through one shared Jackson ObjectMapper. The mapper reads
 * and writes fields directly and does not fail on beans with no properties. Each json2* method
 * builds a JavaType and passes it to read. read returns null for null or blank input and rethrows
 * parse errors as IllegalArgumentException.
 */
package com.evvivex.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;
import java.util.Map;

/**
 * JSON 工具
 */
public class JsonUtils {
    /** 按字段读写，上下文对象不必有 getter */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * 对象转 JSON，null 返回 null
     */
    public static String toJson(Object obj) {
        try {
            // Null input returns null without calling the mapper.
            return obj == null ? null : MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is wrapped as unchecked, so callers need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    public static Map<String, Object> json2Map(String json) {
        return read(json, MAPPER.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
    }

    public static List<Map<String, Object>> json2List(String json) {
        // The element type is the raw Map, so each element comes back as an untyped map.
        return read(json, MAPPER.getTypeFactory().constructCollectionType(List.class, Map.class));
    }

    public static <T> List<T> json2List(String json, Class<T> clazz) {
        return read(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
    }

    /**
     * 解析 JSON，空字符串返回 null
     */
    private static <T> T read(String json, JavaType type) {
        // Blank text such as "  " returns null instead of raising a parse error.
        if (StrUtils.isNull(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
