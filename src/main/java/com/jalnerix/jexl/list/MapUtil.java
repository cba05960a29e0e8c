package com.jalnerix.jexl.list;

/**
 * Map 算子
 */
public class MapUtil {
}
