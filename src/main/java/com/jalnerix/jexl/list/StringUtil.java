package com.jalnerix.jexl.list;

/**
 * 字符串算子
 */
public class StringUtil {
}
