package com.jalnerix.jexl.list;

/**
 * 列表算子
 */
public class ListUtil {
}
