/*
 * Supplies static and instance lookup operators that rule expressions call with the shared context
 * to read benefit data. Most lookups build a risk key as parentKey plus "." plus a risk code, take
 * that entry from the context's order.riskMap and read from its riskBenefitList, a list of row
 * maps keyed by insure_year. The year usually comes from the context's insureYear, which
 * callEngeleRule sets to 1, 2 and so on up to lastInsureYear before running the rule engine.
 * Because of this, operators called from inside a rule see the year currently being run.
 */
package com.jalnerix.jexl.list;

import com.jalnerix.rule.engine.Engine;
import com.jalnerix.rule.engine.Rule;
import com.jalnerix.spring.SpringContext;
import com.jalnerix.util.CashValueUtil;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;
import com.evvivex.logger.Ulog;
import com.evvivex.utils.ClassUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>
 * Description： 责任计算常用动态向量算子<br>
 * </p>
 */
public class BenefitBusVlauUtil {

    /**
     * @param context 上下文
     * @param key：引用本身险种中的某个字段的key,要与map中的key一致
     * 校验获取的值应该是BigDecimal
     */
    public static Object zzsz(Object context, String key) {

        // Each row's value for key becomes a BigDecimal, with a missing value counted as zero, and
        // the largest is returned. For example, the values "10", null and "25.5" give 25.5. An
        // empty row list makes Collections.max throw NoSuchElementException.
        Ulog.debug("================BenefitBusValueUtil ddz 开始============================");
        // 默认直接使用当前责任算子
        Object curRiskCode = ClassUtils.getProperty(context, "curRiskCode");
        Ulog.debug("BenefitBusValueUtil ddz curRiskCode=" + curRiskCode);
        Object parentKey = ClassUtils.getProperty(context, "parentKey");

        // For parentKey "P1" and curRiskCode "R2" the lookup key is "P1.R2".
        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".")
                .append(curRiskCode);
        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        List<BigDecimal> objectList = riskBenefitList.stream().map(e -> {
            return StrUtils.isNull(e.get(key)) ? BigDecimal.ZERO : new BigDecimal(e.get(key).toString());
        }).collect(Collectors.toList());
        return Collections.max(objectList);
    }


    /**
     * @param context
     * @param key     获取当前责任内的某个字段的值
     * @return
     * @description 定点查询
     */
    public static Object ddz(Object context, String key) {

        Ulog.debug("================BenefitBusValueUtil ddz 开始============================");
        // 默认直接使用当前责任算子
        Object curRiskCode = ClassUtils.getProperty(context, "curRiskCode");
        Ulog.debug("BenefitBusValueUtil ddz curRiskCode=" + curRiskCode);
        Object parentKey = ClassUtils.getProperty(context, "parentKey");

        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".")
                .append(curRiskCode);
        Object insureYear = ClassUtils.getProperty(context, "insureYear");
        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        // Keeps the rows whose trimmed insure_year equals the context's current year and returns
        // the key from the first of them; when no row matches, get(0) throws.
        List<Map> objectList = riskBenefitList.stream().filter(e -> StrUtils.trimStr(e.get("insure_year")).equals(StrUtils.trimStr(insureYear)))
                .collect(Collectors.toList());
        return objectList.get(0).get(key);
    }


    /**
     * @param context
     * @param riskCode:险种代码
     * @param key:     获取当前责任内的某个字段的值
     * @return
     * @description 定点查询
     */
    public static Object da(Object context, String riskCode, String key) {
        Ulog.debug("BenefitBusValueUtil da 开始");
        // Reads a property of the risk entry itself rather than of a yearly benefit row.
        return getRiskValue(context, riskCode, key);
    }


    /**
     * @param context
     * @param key     当前责任字段值
     * @return
     * @description 带出险种属性
     */
    public static Object ca(Object context, String key) {
        Ulog.debug("BenefitBusValueUtil ca 开始");

        // 默认直接使用当前责任算子
        Object curRiskCode = ClassUtils.getProperty(context, "curRiskCode");
        Ulog.debug("BenefitBusValueUtil ca curRiskCode=" + curRiskCode);
        // Same lookup as da, with the risk code taken from the context's curRiskCode.
        return getRiskValue(context, curRiskCode.toString(), key);
    }


    /**
     * @param context
     * @param key        : 字段值
     * @param insureYear ： 保险年度
     * @return
     * @description 当前险种指定保险年度值查询
     */
    public static Object dz(Object context, Object key, Object insureYear) {
        Ulog.debug("================BenefitBusValueUtil dz 开始============================");
        Object curRiskCode = ClassUtils.getProperty(context, "curRiskCode");
        Ulog.debug("BenefitBusValueUtil ca curRiskCode=" + curRiskCode);

        Object parentKey = ClassUtils.getProperty(context, "parentKey");

        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".")
                .append(curRiskCode);
        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        Map benefit = new HashMap();
        // The caller passes the year explicitly. Matching rows are merged in list order, so a
        // later duplicate year wins, and with no match the result is null.
        riskBenefitList.forEach(be -> {
            if (StrUtils.trimStr(insureYear).equals(StrUtils.trimStr(be.get("insure_year")))) {
                benefit.putAll(be);
            }
        });
        return benefit.get(key);
    }


    /**
     * @param context
     * @param riskCode
     * @param key
     * @param insureYear
     * @return
     */
    public static Object zzz(Object context, String riskCode, String key, Object insureYear) {
        Ulog.debug("================BenefitBusValueUtil zzz 开始============================");
        String parentKey = ClassUtils.getProperty(context, "parentKey").toString();
        String mainRiskCode = ClassUtils.getProperty(context, "mainRiskCode").toString();
        StringBuilder newCode = new StringBuilder();

        // 主险代码时去掉父级key的最后一段
        if (riskCode.equals(mainRiskCode) && parentKey.contains(".")) {
            // When the code is the main risk, the last segment of parentKey is replaced. With
            // parentKey "A.B" and riskCode equal to mainRiskCode the key is "A.M", where M is the
            // main risk code; any other code gives "A.B.code". A parentKey without a dot is always
            // used whole.
            newCode.append(parentKey.substring(0, parentKey.lastIndexOf("."))).append(".").append(riskCode);
        } else {
            newCode.append(parentKey).append(".")
                    .append(riskCode);
        }
        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        Map benefit = new HashMap();
        riskBenefitList.forEach(be -> {
            if (StrUtils.trimStr(insureYear).equals(StrUtils.trimStr(be.get("insure_year")))) {
                benefit.putAll(be);
            }
        });
        return benefit.get(key);
    }

    /**
     * @param context
     * @param riskCode：险种代码
     * @param key
     * @return
     */
    public static Object zsz(Object context, String riskCode, String key) {
        Ulog.debug("================BenefitBusValueUtil zzz 开始============================");
        Object parentKey = ClassUtils.getProperty(context, "parentKey");

        StringBuilder newCode =
                new StringBuilder(parentKey.toString()).append(".").append(riskCode);
        Object insureYear = ClassUtils.getProperty(context, "insureYear");
        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        Map benefit = new HashMap();
        riskBenefitList.forEach(be -> {
            // Matches the year before the context's current one: with insureYear 3, only rows
            // whose insure_year reads "2" are merged. A non-integer insureYear throws
            // NumberFormatException.
            if (StrUtils.trimStr(Integer.valueOf(insureYear.toString()) - 1 )
                .equals(StrUtils.trimStr(be.get("insure_year")))) {
                benefit.putAll(be);
            }
        });
        return benefit.get(key);
    }

    /**
     * @param context
     * @param riskCode：当前险种uuid
     * @param key
     * @return
     */
    public static Object zmz(Object context, Object riskCode, String key) {
        Ulog.debug("================BenefitBusValueUtil zzz 开始============================");
        String parentKey = ClassUtils.getProperty(context, "parentKey").toString();
        String mainRiskCode = ClassUtils.getProperty(context, "mainRiskCode").toString();
        StringBuilder newCode = new StringBuilder();

        // riskCode may be any object; its toString form is both compared with mainRiskCode and
        // appended to the key.
        if (riskCode.toString().equals(mainRiskCode) && parentKey.contains(".")) {
            newCode.append(parentKey.substring(0, parentKey.lastIndexOf("."))).append(".").append(riskCode);
        } else {
            newCode.append(parentKey).append(".")
                    .append(riskCode);
        }

        // 取最后一个保险年度
        Map riskMap = (Map) ClassUtils.getProperty(ClassUtils.getProperty(context, "order"), "riskMap");

        // The year used is the lastInsureYear property of the resolved risk entry, not the
        // context's current year, so the result is the value from that risk's final row.
        Object lastInsureYear = ClassUtils.getProperty(riskMap.get(newCode.toString()), "lastInsureYear");


        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        Map benefit = new HashMap();
        riskBenefitList.forEach(be -> {
            if (StrUtils.trimStr(lastInsureYear).equals(StrUtils.trimStr(be.get("insure_year")))) {
                benefit.putAll(be);
            }
        });
        return benefit.get(key);
    }

    /**
     * 上一保险年度取值函数
     *
     * @param context
     * @param key
     * @return
     */
    public static Object ds(Object context, String key) {
        Ulog.debug("================BenefitBusValueUtil ds 开始============================");

        // 默认直接使用当前责任算子
        Object curRiskCode = ClassUtils.getProperty(context, "curRiskCode");
        Ulog.debug("BenefitBusValueUtil ca curRiskCode=" + curRiskCode);
        Object parentKey = ClassUtils.getProperty(context, "parentKey");

        StringBuilder newCode =
                new StringBuilder(parentKey.toString()).append(".").append(curRiskCode);
        // For the first year (insureYear 1) this looks for insure_year 0, and the result is null
        // unless such a row exists.
        Object insureYear = Integer.valueOf(ClassUtils.getProperty(context, "insureYear").toString()) - 1;
        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        Map benefit = new HashMap();
        riskBenefitList.forEach(be -> {
            if (StrUtils.trimStr(insureYear).equals(StrUtils.trimStr(be.get("insure_year"))))
                benefit.putAll(be);
        });
        return benefit.get(key);
    }


    public static Object dm(Object context, String key) {
        Ulog.debug("================BenefitBusValueUtil dm 开始============================");

        // 默认直接使用当前责任算子
        Object curRiskCode = ClassUtils.getProperty(context, "curRiskCode");

        Ulog.debug("BenefitBusValueUtil dm curRiskCode=" + curRiskCode);

        Object parentKey = ClassUtils.getProperty(context, "parentKey");

        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".").append(curRiskCode);

        // 取最后一个保险年度
        Map riskMap = (Map) ClassUtils.getProperty(ClassUtils.getProperty(context, "order"), "riskMap");

        // Uses the same final-year lookup as zmz, but for the current risk under parentKey, and
        // then reads the row through getInsureYearValue.
        Object lastInsureYear = ClassUtils.getProperty(riskMap.get(newCode.toString()), "lastInsureYear");

        return getInsureYearValue(context, key, newCode, lastInsureYear);
    }


    /**
     * @return 获取上一保险年度
     */
    public static Object dds(Object context) {
        Ulog.debug("================BenefitBusValueUtil dds 开始============================");

        // Based on the context's own lastInsureYear, not on any risk entry: 10 gives 9.
        return Integer.valueOf(ClassUtils.getProperty(context, "lastInsureYear").toString()) - 1;
    }

    /**
     * 无主险代码+险种代码，本险种指定保单年度数据
     */
    public static Object wzdz(Object context, String key, String insureYear) {
        // 默认直接使用当前责任算子
        Object longRiskCode = ClassUtils.getProperty(context, "longRiskCode");
        Ulog.debug("BenefitBusValueUtil wzdz longRiskCode=" + longRiskCode);
        Object parentKey = ClassUtils.getProperty(context, "parentKey");

        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".")
                .append(longRiskCode);
        // The given year string is compared trimmed with each row's insure_year, and the risk code
        // comes from the context's longRiskCode instead of curRiskCode.
        return getInsureYearValue(context, key, newCode, insureYear);
    }

    /**
     * 无主险代码+险种代码，本险种当前保单年度数据
     */
    public static Object wzdz(Object context, String key) {
        // 默认直接使用当前责任算子
        Object longRiskCode = ClassUtils.getProperty(context, "longRiskCode");
        Ulog.debug("BenefitBusValueUtil wzdz longRiskCode=" + longRiskCode);
        Object parentKey = ClassUtils.getProperty(context, "parentKey");
        Object insureYear = ClassUtils.getProperty(context, "insureYear");

        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".")
                .append(longRiskCode);


        // Same key as the other overload, with the year taken from the context's current
        // insureYear.
        return getInsureYearValue(context, key, newCode, insureYear);
    }

    /**
     * 无主险代码+险种代码，上一年度数据值
     */
    public static Object wzsz(Object context, String key) {
        // 默认直接使用当前责任算子
        Object longRiskCode = ClassUtils.getProperty(context, "longRiskCode");
        Ulog.debug("BenefitBusValueUtil wzdz longRiskCode=" + longRiskCode);
        Object parentKey = ClassUtils.getProperty(context, "parentKey");
        Object insureYear = ClassUtils.getProperty(context, "insureYear");

        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".").append(longRiskCode);

        // The previous year of the longRiskCode risk; insureYear 5 reads the row with insure_year
        // 4.
        return getInsureYearValue(context, key, newCode, Integer.valueOf(insureYear.toString()) - 1);
    }


    public Object dx(Object context, String key) {
        Object curRiskCode = ClassUtils.getProperty(context, "curRiskCode");
        Map casValueMap = (Map) ClassUtils.getProperty(context, "casValueMap");
        String insureYear = ClassUtils.getProperty(context, "insureYear").toString();

        Map cash = (Map) casValueMap.get(curRiskCode);
        // casValueMap is keyed by risk code, and each inner map by the insureYear string. An empty
        // inner map or a missing entry for the year yields zero.
        if (cash.isEmpty()) {
            return BigDecimal.ZERO;
        }
        Object yearCashValue = cash.get(insureYear);
        if (StrUtils.isNull(yearCashValue)) {
            return BigDecimal.ZERO;
        }
        String initialPremium = ca(context, "initialPremium").toString();
        String calcWay = StrUtils.trimStr(ca(context, "calWay"));
        String cashStdUnit = ClassUtils.getProperty(yearCashValue, "cashStdUnit").toString();
        String cashvalue = ClassUtils.getProperty(yearCashValue, "cashvalue").toString();

        String totalAmount = ca(context, "totalAmount").toString();
        // For the "faceAmnt" method, totalAmount / cashStdUnit is rounded HALF_UP to 8 places and
        // multiplied by cashvalue, then rescaled to 8 places. For example, 100000 / 1000 = 100,
        // and 100 × 12.5 = 1250.00000000. Any other calWay uses initialPremium instead, with an
        // exact divide that throws ArithmeticException when the quotient has no finite decimal
        // form, such as 1 / 3.
        if ("faceAmnt".equals(calcWay)) {
            return new BigDecimal(totalAmount).divide(new BigDecimal(cashStdUnit), 8, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal(cashvalue)).setScale(8, RoundingMode.HALF_UP);

        } else {
            return new BigDecimal(initialPremium).divide(new BigDecimal(cashStdUnit)).multiply(new BigDecimal(cashvalue));
        }
    }


    public Object dqzbj(Object context, String key) {
        // Both this and dqydfyll hand the whole context to the Spring-managed CashValueUtil bean,
        // so they need the Spring context to be running.
        return SpringContext.getBean(CashValueUtil.class).getReserveValue(context);
    }


    public Object dqydfyll(Object context, String key) {
        return SpringContext.getBean(CashValueUtil.class).getExpectedCostRateValue(context);

    }

    // ----------------------------- getter
    public static Object getInsureYearValue(Object context, String key, StringBuilder newCode, Object insureYear) {
        // Shared by dm and the wz operators. Rows whose trimmed insure_year equals the given year
        // are merged in order, so the last duplicate wins, and no match yields null.
        List<Map> riskBenefitList = getRiskBenefitList(context, newCode.toString());
        Map benefit = new HashMap();
        riskBenefitList.forEach(be -> {
            if (StrUtils.trimStr(insureYear).equals(StrUtils.trimStr(be.get("insure_year")))) {
                benefit.putAll(be);
            }
        });
        return benefit.get(key);
    }

    public static Object getRiskValue(Object context, String riskCode, String key) {
        Object parentKey = ClassUtils.getProperty(context, "parentKey");
        StringBuilder newCode = new StringBuilder(parentKey.toString()).append(".").append(riskCode);

        Map riskMap = (Map) ClassUtils.getProperty(ClassUtils.getProperty(context, "order"), "riskMap");
        // The key is parentKey plus "." plus riskCode; the property is read from the risk entry
        // object itself.
        return ClassUtils.getProperty(riskMap.get(newCode.toString()), key);
    }


    private static List<Map> getRiskBenefitList(Object context, String riskCode) {
        Map riskMap = (Map) ClassUtils.getProperty(ClassUtils.getProperty(context, "order"), "riskMap");
        Ulog.debug("BenefitBusValueUtil  获取的 险种：" + riskCode);
        // The riskMap key must match exactly; no prefix or suffix matching is done.
        return (List<Map>) ClassUtils.getProperty(riskMap.get(riskCode), "riskBenefitList");
    }

    /**
     * Walks the list stored in the context field named by benefitListField and skips entries with
     * no ruleList. For each entry whose trimmed node_name equals benefitName, the name is added to
     * the context's benifitName list and its rules run for every insurance year.
     */
    public static void enginClaculateSingle(Object context, String benefitListField, String benefitName) {
        // 在责任列表中取数据
        Iterator<Map> iterator = ((List) ClassUtils.getProperty(context, benefitListField)).iterator();
        while (iterator.hasNext()) {
            Map rule = iterator.next();
            if (StrUtils.isNull(rule.get("ruleList"))) {//无规则，跳过
                continue;
            }
            // 责任名称
            if (benefitName.equals(StrUtils.trimStr(rule.get("node_name")))) {
                ((List) ClassUtils.getProperty(context, "benifitName")).add(benefitName);
                callEngeleRule(context, rule);
            }
        }
    }


    public static void callEngeleRule(Object context, Map rule) {

        // A single Engine is used for all years in this call, so rules added in earlier iterations
        // stay registered for later runs.
        Engine engine = new Engine();
        // The cast requires lastInsureYear to be an Integer; any other type throws
        // ClassCastException.
        int lastInsureYear = (int) ClassUtils.getProperty(context, "lastInsureYear");
        // Years run from 1 to lastInsureYear inclusive, and each is written to the context before
        // its rules run so that operators such as ddz, ds and dz read that year.
        for (int i = 1; i <= lastInsureYear; i++) {
            List<Map<String, Object>> ruleOption = (List) rule.get("ruleList");
            ClassUtils.setProperty(context, "insureYear", i);
            ruleOption.forEach(r -> {
                if (!StrUtils.isNull(r.get("rule_info"))) {
                    // 将 benefit规则中的rule_info字段格式化
                    Ulog.debug(r.get("rule_info").toString());

                    // The JSON in rule_info is merged into the rule map itself, which changes the
                    // context's rule list in place.
                    r.putAll(JsonUtils.json2Map(r.get("rule_info").toString()));

                    // Removing rule_info means a rule map is parsed and added only on its first
                    // pass; in later years the check above fails and the engine reuses the rule it
                    // already holds.
                    r.remove("rule_info");

                    engine.addRule(new Rule(r));
                }
                // 注入上下文当前责任名称
                ClassUtils.setProperty(context, "curBenefitName", rule.get("code"));
                // 执行规则
                engine.run(context);
            });
        }

    }

}
