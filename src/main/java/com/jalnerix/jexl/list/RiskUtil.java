package com.jalnerix.jexl.list;

/**
 * 险种算子
 */
public class RiskUtil {
}
