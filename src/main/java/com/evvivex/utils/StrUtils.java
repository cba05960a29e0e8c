/*
 * String helpers that accept any object and work on its toString() result, treating null as empty.
 */
package com.evvivex.utils;

import java.math.BigDecimal;

/**
 * 字符串工具
 */
public class StrUtils {

    /**
     * 为 null 或空白字符串
     */
    public static boolean isNull(Object obj) {
        // Whitespace-only input counts as null, so " \t" gives true.
        return obj == null || obj.toString().trim().isEmpty();
    }

    /**
     * null 返回空字符串，否则返回去掉首尾空白的字符串
     */
    public static String trimStr(Object obj) {
        return obj == null ? "" : obj.toString().trim();
    }

    /**
     * 字符串是否为数字
     */
    public static boolean isNum(Object obj) {
        try {
            // BigDecimal accepts forms such as "-0.5" and "1e3". Null trims to "", which throws,
            // so the method returns false.
            new BigDecimal(trimStr(obj));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 首字母大写
     */
    public static String uppFstChar(String str) {
        // The input must be non-empty: "" fails at charAt(0).
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * 依次追加到 sb 并返回 sb
     */
    public static StringBuilder append(StringBuilder sb, Object... args) {
        for (Object arg : args) {
            // StringBuilder.append(Object) writes a null argument as "null".
            sb.append(arg);
        }
        return sb;
    }

    /**
     * 以 str 开头依次追加
     */
    public static StringBuilder append(String str, Object... args) {
        return append(new StringBuilder(str), args);
    }
}
