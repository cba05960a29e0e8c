package com.jalnerix.jexl.list;

/**
 * 责任动态变量查询算子
 */
public class BenefitValueUtil {
}
