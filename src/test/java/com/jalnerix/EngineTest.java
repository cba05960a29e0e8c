/*
 * Tests for the rule engine. Rules are built either from JSON or from maps, and each rule writes
 * its outcome into ctx.log through $P. The tests cover priority order, nested and/or conditions,
 * and the return value of a run. They also cover the built-in and added operators, added
 * functions, and the error messages produced for bad expressions and invalid rules.
 */
package com.jalnerix;

import com.jalnerix.msg.exception.BusinessException;
import com.jalnerix.rule.engine.Engine;
import com.jalnerix.rule.engine.Operator;
import com.jalnerix.rule.engine.Rule;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import static org.junit.jupiter.api.Assertions.*;

class EngineTest {

    /**
     * Builds a rule with one condition inside "and". Its onSuccess and onFailure actions append
     * "<name> ok" or "<name> failed" to ctx.log.
     */
    private static Map<String, Object> rule(String name, Map<String, Object> condition) {
        return Map.of("rule_name", name, "conditions", Map.of("and", List.of(condition)),
                "onSuccess", List.of(Map.of("fact", "$P.log.add('" + name + " ok')")),
                "onFailure", List.of(Map.of("fact", "$P.log.add('" + name + " failed')")));
    }

    @Test
    void jsonRulesRunByPriorityWithNestedAndOr() {
        // With age 30, the condition of "low" (age < 18) fails, so it logs "low failed". "high"
        // passes, because age >= 18 holds and its "or" branch holds through curRiskCode "R1" even
        // though age < 10 is false. "high" has no onFailure.
        String json = "[{\"rule_name\": \"low\", \"priority\": 1,"
                + " \"conditions\": {\"or\": [{\"fact\": \"$P.age\", \"operator\": \"<\", \"value\": 18}]},"
                + " \"onSuccess\": [{\"fact\": \"$P.log.add('low ok')\"}], \"onFailure\": [{\"fact\": \"$P.log.add('low failed')\"}]},"
                + " {\"rule_name\": \"high\", \"priority\": 5,"
                + " \"conditions\": {\"and\": [{\"fact\": \"$P.age\", \"operator\": \">=\", \"value\": 18, \"priority\": 2},"
                + " {\"or\": [{\"fact\": \"$P.age\", \"operator\": \"<\", \"value\": 10}, {\"fact\": \"$P.curRiskCode\", \"operator\": \"=\", \"value\": \"R1\"}]}]},"
                + " \"onSuccess\": [{\"fact\": \"$P.log.add('high ok')\"}]}]";
        Engine engine = new Engine(json);
        Ctx ctx = new Ctx();

        // With two rules, run returns the ctx itself. The log shows that priority 5 ran before
        // priority 1, yet ruleList still has "low" first.
        assertSame(ctx, engine.run(ctx));
        assertEquals(List.of("high ok", "low failed"), ctx.log);
        assertEquals("low", engine.ruleList.get(0).getName());
    }

    @Test
    void oneRuleWithOneConditionReturnsItsResult() {
        Engine engine = new Engine().addRule(rule("adult", Map.of("fact", "$P.age", "operator", ">", "value", "18")));
        Ctx ctx = new Ctx();
        // With one rule and one condition, run returns that rule's boolean result. The string "18"
        // is compared against age 30, then against age 10.
        assertEquals(true, engine.run(ctx));
        ctx.age = 10;
        assertEquals(false, engine.run(ctx));
        assertEquals(List.of("adult ok", "adult failed"), ctx.log);

        Rule rule = engine.ruleList.get(0);
        assertTrue(engine.removeRule(rule));
        // A second removal of the same rule returns false.
        assertFalse(engine.removeRule(rule));
        Map<String, Object> noOnFailure = new HashMap<>(rule("adult", Map.of("fact", "$P.age", "operator", ">", "value", 18)));
        noOnFailure.remove("onFailure");
        // ctx.age is still 10, so the rule fails. With onFailure removed, the run still returns
        // false instead of throwing.
        assertEquals(false, new Engine(List.of(new Rule(noOnFailure))).run(ctx));
    }

    @Test
    void defaultAndAddedOperators() {
        Map<String, Operator> operators = new Engine().getOperators();
        // "<" on "2" and "10" expects true. A string comparison would give false, so these values
        // are compared as numbers. ">" with the non-number "x" expects false. "in" and "notin"
        // check a substring, and "contains" checks list elements.
        Object[][] cases = {{"=", "a", "a", true}, {"!=", "a", "a", false}, {"in", "b", "abc", true}, {"notin", "b", "abc", false},
                {"<", "2", "10", true}, {"<=", "10", "10", true}, {">", "2", "10", false}, {">=", "10", "2", true},
                {">", "x", "1", false}, {"contains", List.of(1, 2), List.of(2), true}, {"doesNotContain", List.of(1), List.of(2), true}};
        for (Object[] c : cases) {
            assertEquals(c[3], operators.get(c[0]).evaluate(c[1], c[2]), c[0] + " " + c[1] + " " + c[2]);
        }

        Engine engine = new Engine().addRule(rule("starts", Map.of("fact", "$P.curRiskCode", "operator", "startsWith", "value", "R")));
        engine.addOperator("startsWith", (BiPredicate<String, String>) String::startsWith);
        assertEquals(true, engine.run(new Ctx()));
        engine.addOperator(new Operator<String>("startsWith", (a, b) -> false));
        assertEquals(false, engine.run(new Ctx()));
    }

    @Test
    void addedFunctionIsUsableInExpressions() {
        // The added function is called by its name inside the fact. For age 30, twice.apply gives
        // 60, which is compared with "60".
        Engine engine = new Engine().addRule(rule("fn", Map.of("fact", "twice.apply($P.age)", "operator", "=", "value", "60")));
        engine.addFunction("twice", (java.util.function.Function<Integer, Integer>) i -> i * 2);
        assertEquals(true, engine.run(new Ctx()));
    }

    @Test
    void badExpressionCarriesJexlPosition() {
        // The unclosed parenthesis does not parse. The test expects the message to contain the
        // expression, a position starting "1:", and "parsing error".
        Engine engine = new Engine().addRule(rule("bad", Map.of("fact", "$P.age(", "operator", "=", "value", "1")));
        BusinessException e = assertThrows(BusinessException.class, () -> engine.run(new Ctx()));
        assertTrue(e.getMessage().contains("$P.age( , 1:"), e.getMessage());
        assertTrue(e.getMessage().contains("parsing error"), e.getMessage());
    }

    @Test
    void invalidRulesAreRefused() {
        assertTrue(assertThrows(BusinessException.class, () -> new Engine("")).getMessage().contains("入参不能为空"));
        assertTrue(assertThrows(BusinessException.class, () -> new Rule("")).getMessage().contains("入参不能为空"));
        // A rule without rule_name is refused when it is added, and a condition without fact is
        // refused as well.
        assertTrue(assertThrows(BusinessException.class, () -> new Engine().addRule(Map.of("conditions", Map.of("and", List.of()),
                "onSuccess", List.of()))).getMessage().contains("name 不能为空"));
        assertTrue(assertThrows(BusinessException.class, () -> new Engine().addRule(rule("r", Map.of("operator", "=", "value", "1"))))
                .getMessage().contains("fact 不能为空"));
        // The unknown operator "~" is accepted by addRule. It is only rejected when run evaluates
        // the condition.
        Engine engine = new Engine().addRule(rule("r", Map.of("fact", "$P.age", "operator", "~", "value", "1")));
        BusinessException e = assertThrows(BusinessException.class, () -> engine.run(new Ctx()));
        assertTrue(e.getMessage().contains("未知的比较符类型 : ~"));
    }
}
