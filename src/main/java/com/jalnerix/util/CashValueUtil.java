/*
 * Declares three cash-value lookups that subclasses implement, grouped under the "cashValueUtil"
 * cache.
 */
package com.jalnerix.util;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.stereotype.Component;

/**
 * Abstract, so Spring needs a concrete subclass.
 */
@Component
@CacheConfig(cacheNames = "cashValueUtil")
public abstract class CashValueUtil {

    abstract public Object getCashValue(Object val);

    abstract public Object getReserveValue(Object val);

    abstract public Object getExpectedCostRateValue(Object val);
}
