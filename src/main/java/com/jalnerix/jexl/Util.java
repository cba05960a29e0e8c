/*
 * Holds one static instance of each of nine helper classes, all created once when the class loads,
 * so callers share them through these fields instead of constructing their own.
 */
package com.jalnerix.jexl;

import com.jalnerix.jexl.list.AnnualValueUtil;
import com.jalnerix.jexl.list.AssignmentUtil;
import com.jalnerix.jexl.list.DateUtil;
import com.jalnerix.jexl.list.ListUtil;
import com.jalnerix.jexl.list.MapUtil;
import com.jalnerix.jexl.list.MathUtil;
import com.jalnerix.jexl.list.OrderUtil;
import com.jalnerix.jexl.list.RiskUtil;
import com.jalnerix.jexl.list.StringUtil;

public class Util {

    public final static ListUtil L = new ListUtil();

    public final static DateUtil D = new DateUtil();

    public final static StringUtil S = new StringUtil();

    public final static MathUtil M = new MathUtil();

    /**
     * In an expression, Map.x resolves to this field rather than to java.util.Map, because Java
     * prefers a variable over a type of the same name.
     */
    public final static MapUtil Map = new MapUtil();

    public final static RiskUtil R = new RiskUtil();

    public final static OrderUtil OU = new OrderUtil();

    public final static AssignmentUtil A = new AssignmentUtil();

    public final static AnnualValueUtil AV = new AnnualValueUtil();

}
