/*
 * Runs two JSON rules against a caller-built context and prints the values they leave behind. main
 * builds a risk with two benefit rows and files it in the order's risk map under "M.R1", which is
 * parentKey and curRiskCode joined by a dot. It then hands the rule text to Engine and runs it on
 * the context. Finally it reads the amount, level and firstYear values back from the same risk
 * object.
 */
import com.jalnerix.rule.engine.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 示例：调用方自备上下文，用 JSON 规则按保险年度取值，并把结果写回险种
 */
public class RuleExample {
    /** 险种：Map 接收赋值，字段供算子按反射读取 */
    public static class Risk extends HashMap<String, Object> {
        /**
         * Each row is a map keyed by insure_year and amount; the rule facts pass 'amount' as the
         * field to read.
         */
        public List<Map<String, Object>> riskBenefitList = new ArrayList<>();
    }

    public static class Order {
        public Map<String, Object> riskMap = new HashMap<>();
    }

    public static class Context {
        public Order order = new Order();
        public String curRiskCode = "R1";
        public String parentKey = "M";
        /**
         * Set to 2, so the amount printed below comes from index 1, the row whose insure_year is
         * 2.
         */
        public int insureYear = 2;
    }

    public static void main(String[] args) {
        Risk risk = new Risk();
        // Map.of gives an immutable map, so each row is copied into a HashMap to stay writable.
        risk.riskBenefitList.add(new HashMap<>(Map.of("insure_year", 1, "amount", 800)));
        risk.riskBenefitList.add(new HashMap<>(Map.of("insure_year", 2, "amount", 1200)));
        Context context = new Context();
        context.order.riskMap.put("M.R1", risk);

        String rules = """
            [{"rule_name": "high", "priority": 2,
              "conditions": {"and": [{"fact": "benefit.busi.ddz($P, 'amount')", "operator": ">=", "value": 1000},
                                     {"or": [{"fact": "benefit.busi.ds($P, 'amount')", "operator": "<", "value": 1000},
                                             {"fact": "$P.insureYear", "operator": "=", "value": "1"}]}]},
              "onSuccess": [{"fact": "$.A.aop($P, 'M.R1', 'level', 'high')"}],
              "onFailure": [{"fact": "$.A.aop($P, 'M.R1', 'level', 'normal')"}]},
             {"rule_name": "first-year",
              "conditions": {"and": [{"fact": "$P.insureYear", "operator": "=", "value": "1"}]},
              "onSuccess": [{"fact": "$.A.aop($P, 'M.R1', 'firstYear', 'yes')"}],
              "onFailure": [{"fact": "$.A.aop($P, 'M.R1', 'firstYear', 'no')"}]}]
            """;
        // The onSuccess and onFailure actions name the level and firstYear keys on 'M.R1', which
        // the print reads back from risk.
        new Engine(rules).run(context);
        System.out.println("insure year " + context.insureYear + ": amount " + risk.riskBenefitList.get(1).get("amount")
                + ", level = " + risk.get("level") + ", firstYear = " + risk.get("firstYear"));
    }
}
