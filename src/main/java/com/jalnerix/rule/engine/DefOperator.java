/*
 * Builds, once at class load, the shared list of default comparison operators and hands it out
 * through defOperator; Operator.evaluate applies each entry as left operand against right operand.
 */
package com.jalnerix.rule.engine;

import com.evvivex.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * 默认的操作符合集
 */
public class DefOperator {

    private static List<Operator<?>> optList = new ArrayList<Operator<?>>();
    private static Predicate<List> listValidator = a -> {
        return a instanceof List;
    };

    private static Predicate<Object> numberValidator = a -> {
        return StrUtils.isNum(a);
    };

    /**
     * 遵循：左值操作右值
     */
    static {
        // 所有类型操作符
        optList.add(new Operator("=", (a, b) -> {
            return a.equals(b);
        }));
        optList.add(new Operator("!=", (a, b) -> {
            return !a.equals(b);
        }));
        // 字符串操作符
        optList.add(new Operator<String>("in", (a, b) -> {
            // True when the left string occurs anywhere in the right string, e.g. left "ab", right
            // "xaby" gives true.
            return b.indexOf(a) > -1;
        }));
        optList.add(new Operator<String>("notin", (a, b) -> {
            return b.indexOf(a) == -1;
        }));
        // 数组操作符

        optList.add(new Operator<List>("contains", (List a, List b) -> {
            // True only when the left list holds every element of the right list; both sides must
            // first pass listValidator.
            return a.containsAll(b);
        }, listValidator));

        optList.add(new Operator<List>("doesNotContain", (List a, List b) -> {
            return !a.containsAll(b);
        }, listValidator));

        // 数字类型操作符

        optList.add(new Operator("<", (a, b) -> {
            // Both sides must pass StrUtils.isNum and are compared as doubles parsed from
            // toString, so "3" < "10" is true numerically though "3" sorts after "10" as text.
            return Double.parseDouble(a.toString()) < Double.parseDouble(b.toString());
        }, numberValidator));
        optList.add(new Operator("<=", (a, b) -> {
            return Double.parseDouble(a.toString()) <= Double.parseDouble(b.toString());
        }, numberValidator));
        optList.add(new Operator(">", (a, b) -> {
            return Double.parseDouble(a.toString()) > Double.parseDouble(b.toString());
        }, numberValidator));
        optList.add(new Operator(">=", (a, b) -> {
            return Double.parseDouble(a.toString()) >= Double.parseDouble(b.toString());
        }, numberValidator));
    }

    /**
     * Returns the static list itself, so a caller's changes reach every later caller.
     */
    public static List<Operator<?>> defOperator() {
        return optList;
    }
}
