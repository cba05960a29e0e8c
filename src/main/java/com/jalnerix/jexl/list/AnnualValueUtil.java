/*
 * Reads survival-benefit values for rule expressions out of a context object through reflective
 * property access. AVU and AVR read a single value. bev, beva and lbv first gather a risk's
 * benefit rows through getRiskBenefitList, which looks inside the context's order.riskMap, and
 * then pick a row by insure_year or by position.
 */
package com.jalnerix.jexl.list;

import com.jalnerix.msg.exception.BusinessException;
import com.evvivex.utils.StrUtils;
import com.evvivex.logger.Ulog;
import com.evvivex.utils.ClassUtils;
import com.evvivex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description：生存给付<br>
 * </p>
 */
public class AnnualValueUtil {

    // 这里直接保留年值变量 从上下文取值
    public static Object AVU(Object context, String key) {
        // The key argument is only logged; the returned value is always the insure_year property
        // of the context's benefit object.
        Ulog.debug("AnnualValueUtil AVU key = " + key);
        try {
            Object benefit = ClassUtils.getProperty(context, "benefit");

            Object insureYear = ClassUtils.getProperty(benefit, "insure_year");

            return insureYear;
        } catch (Exception e) {
            // Any failure in the reflective reads is logged with the context's class and JSON and
            // turned into a null result instead of an exception.
            Ulog.error("context.class = " + context.getClass().getName());
            Ulog.error("context = " + JsonUtils.toJson(context));
            Ulog.error("order = " + JsonUtils.toJson(ClassUtils.getProperty(context, "benefit")));

            return null;
        }
    }

    /**
     * 判断前后日期年数差
     */
    public static Object AVR(Object risk, String riskCode) {

        // Only a List of Maps is accepted; any other argument type raises a BusinessException.
        if (risk instanceof List) {
            List<Map> list = (List) risk;
            StringBuilder riskYear = new StringBuilder();
            list.forEach(r -> {
                // Each row whose risk_code equals riskCode appends its year to the builder, so the
                // later Date parse sees the concatenated text.
                if (riskCode.equals(r.get("risk_code"))) {
                    riskYear.append(r.get("year"));
                    return;
                }
            });

            return new DateUtil().y(new Date(riskYear.toString()));

        } else {
            throw new BusinessException("ListUtil.F 第一个参数必须为List<Map>类型");
        }
    }

    public static Object bev(Object context, Object insureYear, String riskUuid, String index, String partUuid) {

        List<Map> benefitList = getRiskBenefitList(context, riskUuid, partUuid);

        Map benefit = new HashMap();

        // Rows are matched on the trimmed text of insure_year, so 3 and "3 " count as equal; if
        // several rows match, later ones overwrite earlier keys, and with no match the result is
        // null.
        benefitList.forEach(be -> {
            if (StrUtils.trimStr(insureYear).equals(StrUtils.trimStr(be.get("insure_year"))))
                benefit.putAll(be);
        });

        return benefit.get(index);
    }

    public static Object beva(Object context, String riskUuid, String index, String partUuid) {
        return getRiskBenefitList(context, riskUuid, partUuid);
    }

    public static Object lbv(Object context, String riskUuid, String index, String partUuid) {

        List<Map> riskBenefitList = getRiskBenefitList(context, riskUuid, partUuid);
        // Takes the last row of the list, so an empty list throws IndexOutOfBoundsException.
        return riskBenefitList.get(riskBenefitList.size() - 1).get(index);
    }


    private static List<Map> getRiskBenefitList(Object context, String riskUuid, String partUuid) {
      List<Map> riskBenefitList = new ArrayList<>();

      Map<String, Object> riskMap = (Map<String, Object>) ClassUtils.getProperty(ClassUtils.getProperty(context, "order"), "riskMap");

      // The whole riskMap is scanned for the entry whose key equals riskUuid; with no such key the
      // returned list stays empty.
      riskMap.forEach((k,v) -> {
        if (riskUuid.equals(k)) {
            riskBenefitList.addAll((List) ClassUtils.getProperty(v, "riskBenefitList"));
            return;
        }
      });

      return riskBenefitList;
    }
}
