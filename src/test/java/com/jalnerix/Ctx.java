/*
 * A plain test context handed to the engine and the operators. Its public fields are the ones the
 * tests reach through $P and through reflection. risk() builds a risk with three yearly rows and
 * registers it in order.riskMap under the full dotted key, so every look-up in the tests goes
 * through that map.
 */
package com.jalnerix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 测试用计算上下文：调用方交给引擎和算子的对象
 */
public class Ctx {
    /** 险种：Map 接收赋值，字段供算子按反射读取 */
    public static class Risk extends HashMap<String, Object> {
        public List<Map<String, Object>> riskBenefitList = new ArrayList<>();
        /**
         * This field is separate from Ctx.lastInsureYear, so a test can change one without the
         * other, as BenefitTest does for MR.
         */
        public Integer lastInsureYear = 3;
        public String initialPremium = "1000";
        public String calWay = "prem";
        public String totalAmount = "5000";
    }

    public static class Order {
        public Map<String, Object> riskMap = new HashMap<>();
    }

    /**
     * The keys are full paths such as "P.Q.R1", which is parentKey plus a risk code.
     */
    public Order order = new Order();
    public String curRiskCode = "R1";
    public String longRiskCode = "R1";
    public String mainRiskCode = "MR";
    public String parentKey = "P.Q";
    public Integer insureYear = 2;
    public Integer lastInsureYear = 3;
    public Object benefit;
    public Object curBenefitName;
    public Map<String, Object> casValueMap = new HashMap<>();
    public List<Map<String, Object>> benefitList = new ArrayList<>();
    public List<String> benifitName = new ArrayList<>();
    /**
     * This list is wrapped as synchronized. Rule actions append to it through $P.log.add.
     */
    public List<String> log = Collections.synchronizedList(new ArrayList<>());
    public int age = 30;

    /** 险种 key，年度 1..3 的 amount 为 unit 的 1..3 倍，remark 为空值 */
    public Risk risk(String key, int unit) {
        Risk risk = new Risk();
        for (int year = 1; year <= 3; year++) {
            Map<String, Object> row = new HashMap<>(Map.of("insure_year", year, "amount", unit * year));
            // The remark entry is added after construction because Map.of does not accept null
            // values.
            row.put("remark", null);
            risk.riskBenefitList.add(row);
        }
        // Registering a key that already exists replaces the earlier risk.
        order.riskMap.put(key, risk);
        return risk;
    }
}
