package com.jalnerix.jexl.list;

/**
 * 保单算子
 */
public class OrderUtil {
}
