package com.jalnerix.jexl.list;

/**
 * 数学算子
 */
public class MathUtil {
}
