/*
 * Tests for the benefit calculators, exercised through the shared Ctx fixture.
 * enginClaculateSingle runs a JSON rule once for each policy year, and the value look-ups are
 * checked against the fixed rows that Ctx.risk builds. The cash value calls depend on insureYear
 * and calWay. The reserve and cost-rate calls depend on a TestCashValueUtil bean, which is
 * registered in a Spring context before those calls run. The annual-value and assignment operators
 * are checked against the same risk map.
 */
package com.jalnerix;

import com.jalnerix.jexl.list.AnnualValueUtil;
import com.jalnerix.jexl.list.AssignmentUtil;
import com.jalnerix.jexl.list.BenefitBusVlauUtil;
import com.jalnerix.msg.exception.BusinessException;
import com.jalnerix.spring.SpringContext;
import com.jalnerix.util.CashValueUtil;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.jalnerix.jexl.list.BenefitBusVlauUtil.*;
import static org.junit.jupiter.api.Assertions.*;

class BenefitTest {

    /** 调用方的现金价值 bean */
    public static class TestCashValueUtil extends CashValueUtil {
        public Object getCashValue(Object val) {
            return null;
        }

        public Object getReserveValue(Object val) {
            return "reserve " + ((Ctx) val).insureYear;
        }

        public Object getExpectedCostRateValue(Object val) {
            return "rate " + ((Ctx) val).insureYear;
        }
    }

    /**
     * This row sits in casValueMap under risk code and year. Both numbers are strings, as the cash
     * value code receives them.
     */
    public static class CashRow {
        String cashStdUnit = "1000";
        String cashvalue = "30";
    }

    /**
     * Only insure_year is given. The test expects AVU to return this 7 once ctx.benefit holds the
     * object.
     */
    public static class Benefit {
        Object insure_year = 7;
    }

    @Test
    void calculatesEachPolicyYearOfTheNamedBenefit() {
        Ctx ctx = new Ctx();
        // The rule below writes "paid" plus the year into this risk. The expected result at 121,
        // paid1 "no" and paid2/paid3 "yes", means the rule ran once for each of the three years,
        // with $P.insureYear set to 1, 2 and 3.
        Ctx.Risk risk = ctx.risk("P.Q.R1", 100);
        String ruleInfo = "{\"rule_name\": \"paid\", \"conditions\": {\"and\": [{\"fact\": \"$P.insureYear\", \"operator\": \">=\", \"value\": 2}]},"
                + " \"onSuccess\": [{\"fact\": \"$.A.aop($P, 'P.Q.R1', 'paid' + $P.insureYear, 'yes')\"}],"
                + " \"onFailure\": [{\"fact\": \"$.A.aop($P, 'P.Q.R1', 'paid' + $P.insureYear, 'no')\"}]}";
        // This "death" entry has no ruleList. The "other" entry after it holds a rule_info of "[",
        // which does not parse. The test still passes, which shows that entries whose node_name
        // differs from "death" are not parsed.
        ctx.benefitList.add(new HashMap<>(Map.of("node_name", "death")));
        ctx.benefitList.add(new HashMap<>(Map.of("node_name", "other", "ruleList", List.of(Map.of("rule_info", "[")))));
        // Only this "death" entry carries rules. The test expects its code D1 to become
        // curBenefitName, and benifitName to record "death" just once.
        ctx.benefitList.add(new HashMap<>(Map.of("node_name", "death", "code", "D1",
                "ruleList", List.of(new HashMap<>(Map.of("rule_info", ruleInfo))))));

        BenefitBusVlauUtil.enginClaculateSingle(ctx, "benefitList", "death");

        assertEquals(Map.of("paid1", "no", "paid2", "yes", "paid3", "yes"), risk);
        assertEquals(List.of("death"), ctx.benifitName);
        assertEquals("D1", ctx.curBenefitName);
    }

    @Test
    void benefitValueLookUps() {
        Ctx ctx = new Ctx();
        ctx.risk("P.Q.R1", 100);
        ctx.risk("P.MR", 10).lastInsureYear = 2;
        ctx.risk("P.Q.R2", 1000);

        // Fixture values: R1 has amounts 100, 200 and 300 for years 1 to 3, MR has 10, 20 and 30
        // with lastInsureYear 2, and R2 has 1000 to 3000. ctx.insureYear is 2 and
        // ctx.lastInsureYear is 3. Each expected value below is one of these numbers or fields.
        assertEquals(new BigDecimal(300), zzsz(ctx, "amount"));
        assertEquals(200, ddz(ctx, "amount"));
        assertEquals("1000", da(ctx, "R1", "initialPremium"));
        assertEquals("prem", ca(ctx, "calWay"));
        assertEquals(100, dz(ctx, "amount", 1));
        assertEquals(3000, zzz(ctx, "R2", "amount", "3"));
        assertEquals(10, zzz(ctx, "MR", "amount", 1));
        assertEquals(1000, zsz(ctx, "R2", "amount"));
        assertEquals(20, zmz(ctx, "MR", "amount"));
        assertEquals(100, ds(ctx, "amount"));
        assertEquals(300, dm(ctx, "amount"));
        assertEquals(2, dds(ctx));
        assertEquals(300, wzdz(ctx, "amount", "3"));
        assertEquals(200, wzdz(ctx, "amount"));
        assertEquals(100, wzsz(ctx, "amount"));
    }

    @Test
    void cashValueReserveAndCostRate() {
        Ctx ctx = new Ctx();
        Ctx.Risk risk = ctx.risk("P.Q.R1", 100);
        // The only cash row is under year "2", which matches the starting ctx.insureYear.
        ctx.casValueMap.put("R1", Map.of("2", new CashRow()));
        BenefitBusVlauUtil busi = new BenefitBusVlauUtil();

        // The result is compared with compareTo because BigDecimal.equals also compares scale. The
        // second case expects 150, which equals cashvalue 30 × totalAmount 5000 / cashStdUnit
        // 1000.
        assertEquals(0, new BigDecimal(30).compareTo((BigDecimal) busi.dx(ctx, "cash")));
        risk.calWay = "faceAmnt";
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) busi.dx(ctx, "cash")));
        // Year 3 has no row in casValueMap, so the test expects exactly BigDecimal.ZERO.
        ctx.insureYear = 3;
        assertEquals(BigDecimal.ZERO, busi.dx(ctx, "cash"));

        // This context registers TestCashValueUtil. The next two results carry its
        // "reserve"/"rate" prefix together with insureYear 3.
        new AnnotationConfigApplicationContext(SpringContext.class, TestCashValueUtil.class);
        assertEquals("reserve 3", busi.dqzbj(ctx, "x"));
        assertEquals("rate 3", busi.dqydfyll(ctx, "x"));
    }

    @Test
    void annualValues() {
        Ctx ctx = new Ctx();
        ctx.risk("P.Q.R1", 100);
        ctx.benefit = new Benefit();
        // The date is five years and one day back, so it is already past its fifth anniversary and
        // the expected count is 5. The R0 row uses another code and should not be picked.
        Date date = Date.from(LocalDate.now().minusYears(5).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        List<Map<String, Object>> dates = List.of(Map.of("risk_code", "R0", "year", "2000/01/01"),
                Map.of("risk_code", "R1", "year", new SimpleDateFormat("yyyy/MM/dd").format(date)));

        assertEquals(7, AnnualValueUtil.AVU(ctx, "x"));
        assertEquals(5, AnnualValueUtil.AVR(dates, "R1"));
        assertThrows(BusinessException.class, () -> AnnualValueUtil.AVR(Map.of(), "R1"));
        // Year 2 of R1 gives amount 200. The list version returns all three rows, and lbv gives
        // the year-3 amount, 300.
        assertEquals(200, AnnualValueUtil.bev(ctx, 2, "P.Q.R1", "amount", ""));
        assertEquals(3, ((List) AnnualValueUtil.beva(ctx, "P.Q.R1", "amount", "")).size());
        assertEquals(300, AnnualValueUtil.lbv(ctx, "P.Q.R1", "amount", ""));
    }

    @Test
    void assignsIntoTheNamedRisk() {
        Ctx ctx = new Ctx();
        Ctx.Risk risk = ctx.risk("P.Q.R1", 100);
        Ctx.Risk other = ctx.risk("P.Q.R2", 100);
        // Each of the five assignment methods writes one key into the risk named "P.Q.R1". The R2
        // risk must stay empty.
        AssignmentUtil a = new AssignmentUtil();
        a.sm(ctx, "P.Q.R1", "", "sm", "1");
        a.sma(ctx, "P.Q.R1", "sma", "2");
        a.aop(ctx, "P.Q.R1", "aop", "3");
        a.smc(ctx, "P.Q.R1", "smc", "4");
        a.smac(ctx, "P.Q.R1", "smac", "5");
        assertEquals(Map.of("sm", "1", "sma", "2", "aop", "3", "smc", "4", "smac", "5"), risk);
        assertTrue(other.isEmpty());
    }
}
