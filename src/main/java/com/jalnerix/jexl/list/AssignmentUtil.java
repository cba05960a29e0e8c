package com.jalnerix.jexl.list;

import com.evvivex.logger.Ulog;
import com.evvivex.utils.ClassUtils;

import java.util.Map;

/**
 * <p>
 * Description：结果赋值<br>
 * </p>
 */
public class AssignmentUtil {

    /**
     * 主险属性赋值
     */
    public void sm(Object context, String riskUuid, String str2, String key, String value) {
        Ulog.debug("==================进入主险属性赋值");
        // sm, sma, smc and smac all delegate to aop and differ only in their log lines.
        aop(context, riskUuid, key, value);
    }


    /**
     * 附件险属性赋值
     * @param context
     * @param addRiskUuid
     * @param key
     * @param value
     */
    public void sma(Object context, String addRiskUuid, String key, String value) {
        Ulog.debug("=======================附件险属性赋值开始  ");
        aop(context, addRiskUuid, key, value);
        Ulog.debug("=======================附件险属性赋值结束 ");
    }

    /**
     * 通用属性赋值
     * @param context        上下文
     * @param addRiskUuid        险种uuid
     * @param key         属性key
     * @param value 属性值
     */
    public void aop(Object context, String addRiskUuid, String key, String value) {
        ((Map<String, Object>) ClassUtils.getProperty(ClassUtils.getProperty(context, "order"), "riskMap")).forEach((k,v) -> {
            // Writes the value in place into the riskMap entry keyed by addRiskUuid. Each entry
            // must be a Map, and an unknown uuid changes nothing.
            if (addRiskUuid.equals(k)) {
                ((Map)v).put(key, value);
            }
        });
    }

    /**
     * 主险子险属性赋值
     * @param context        上下文
     * @param riskUuid       险种uuid
     * @param key            属性key
     * @param value     属性值
     */
    public void smc(Object context, String riskUuid, String key, String value) {
        Ulog.debug("=======================子险属性属性赋值开始  ");
        aop(context, riskUuid, key, value);
        Ulog.debug("=======================子险属性属性赋值结束");

    }

    /**
     * 附件险子险属性属性赋值
     * @param context
     * @param riskUuid
     * @param key
     * @param value
     */
    public void smac(Object context, String riskUuid, String key, String value) {
        Ulog.debug("=======================附件险子险属性属性赋值开始  ");
        aop(context, riskUuid, key, value);
        Ulog.debug("=======================附件险子险属性属性赋值结束");
    }

}
