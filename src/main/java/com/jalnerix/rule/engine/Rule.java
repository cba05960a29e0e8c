/*
 * Builds a rule from a JSON string or map, keeping its name, priority, a root condition tree and
 * the success and failure actions as JSON text, and registers "success" and "failure" handlers
 * that look up each action's fact in the current almanac. Evaluation either runs the root's first
 * child synchronously or runs the root's children asynchronously, grouped by priority and combined
 * by the root's boolean operator. Composite children recurse through the same grouping. Both
 * evaluate methods store the almanac in a field that the handlers and leaf conditions read, and
 * both need setEngine called first because they take operators from the engine.
 */
package com.jalnerix.rule.engine;

import com.jalnerix.events.EventEmitter;
import com.jalnerix.msg.exception.BusinessException;
import com.evvivex.logger.Ulog;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * 规则
 *
 */
public class Rule extends EventEmitter {
  //规则名称
  private String name;

  /**
   * Root condition, set only when the "conditions" value is a Map; any other non-empty value
   * leaves it null.
   */
  private Condition conditions;
  //失败时触发的动作
  private String onFailure;
  //成功时触发的动作
  private String onSuccess;
  //规则优先级，默认为 1
  private int priority = 1;
  private Engine engine;
  /**
   * Replaced on each evaluate call, so the handlers see the almanac of the latest evaluation.
   */
  private Almanac almanac = null;

  public Rule(String ruleJson) {
    // All validation and parsing happen in the map constructor.
    this(JsonUtils.json2Map(ruleJson));
    if(StrUtils.isNull(ruleJson)){
      throw new BusinessException("Rule 入参不能为空");
    }

  }

  /**
   * Jackson passes the whole JSON value in as the map.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public Rule(Map ruleMap) {
    if(StrUtils.isNull(ruleMap)){
      throw new BusinessException("Rule 入参不能为空");
    }
    if(StrUtils.isNull(ruleMap.get("rule_name"))){
      throw new BusinessException("Rule: name 不能为空");
    }
    if(StrUtils.isNull(ruleMap.get("onSuccess"))){
      throw new BusinessException("Rule: onSuccess 不能为空");
    }
    if(StrUtils.isNull(ruleMap.get("conditions"))){
      throw new BusinessException("Rule: conditions 不能为空");
    }


    this.name = StrUtils.trimStr(ruleMap.get("rule_name"));

    // Both action values are stored as JSON strings, and the handlers parse them back as lists of
    // maps that each need a "fact" key.
    this.onSuccess = JsonUtils.toJson(ruleMap.get("onSuccess"));
    this.onFailure = JsonUtils.toJson(ruleMap.get("onFailure"));

    // The value is parsed from toString, so 3 and "3" both give 3, and a non-numeric value throws
    // NumberFormatException.
    if (!StrUtils.isNull(ruleMap.get("priority"))) {
      this.priority = Integer.parseInt(ruleMap.get("priority").toString());
    }

    if(ruleMap.get("conditions") instanceof Map){
      this.conditions = new Condition((Map)ruleMap.get("conditions"));
    }

    if (!StrUtils.isNull(onSuccess)) {
      // Runs on emit("success") and requests each listed fact from the almanac; the handler
      // returns true whatever the lookups give.
      on("success", i -> {
        List<Map<String, Object>> onSuccess = JsonUtils.json2List(this.onSuccess);
        onSuccess.forEach(suc -> {
          almanac.getValue(suc.get("fact").toString());
        });
        return true;
      });
    }

    if (!StrUtils.isNull(onFailure)) {
      on("failure", i -> {
        List<Map<String, Object>> onFail = JsonUtils.json2List(this.onFailure);
        onFail.forEach(fail -> {
          almanac.getValue(fail.get("fact").toString());
        });
        return true;
      });
    }
  }

  /**
   * 计算结果
   */
  public boolean evaluate4SingleThread(Almanac almanac) {
    this.almanac = almanac;
    // Only the first child of the root is evaluated, and the root's own boolean operator is not
    // applied.
    boolean result = conditions.getLogicArray().get(0).evaluate4SingleThread(this.almanac, engine.getOperators());
    if (result) {
      emit("success");
    } else {
      emit("failure");
    }
    return result;
  }

  /**
   * 计算结果 多线程计算
   */
  public CompletableFuture<Boolean> evaluate(Almanac almanac) {
    this.almanac = almanac;
    // Once all priority groups finish, the combined result is stored on the root condition before
    // the event is emitted.
    return prioritizeAndRun(conditions.getLogicArray(), conditions.booleanOperator()).thenCompose(result -> CompletableFuture.supplyAsync(() -> {
      conditions.setResult(result);
      Ulog.debug(conditions.getName() + "  执行结果  " + result);
      //触发引擎的成功或者失败动作
      if (conditions.isResult()) {
        emit("success");
      } else {
        emit("failure");
      }
      return result;
    }));
  }

  /**
   * 按优先级分组依次异步执行条件，结果已可确定时跳过剩余分组
   */
  private CompletableFuture<Boolean> prioritizeAndRun(List<Condition> conditions, LogicEnum operator) {
    // An empty list gives true under either operator.
    if (conditions.isEmpty()) {
      return CompletableFuture.completedFuture(true);
    }

    List<List<Condition>> orderedSets = prioritizeConditions(conditions);
    // The seed is true for "and" and false for "or", so the first group is never skipped. For "or"
    // with groups [5] and [1], the seed false lets group 5 run; if it returns true, the next stage
    // sees true and returns true without evaluating group 1.
    CompletableFuture<Boolean> cursor = CompletableFuture.supplyAsync(() -> operator == LogicEnum.and);
    for (int i = 0; i < orderedSets.size(); i++) {
      List<Condition> set = orderedSets.get(i);
      //检测到跳过多余条件的标识
      List<Boolean> stop = new ArrayList<>();
      stop.add(false);
      cursor = cursor.thenCompose(setResult -> CompletableFuture.supplyAsync(() -> {
        if ((operator == LogicEnum.or && setResult) || stop.get(0)) {
          Ulog.debug("prioritizeAndRun::detected truthy result; skipping remaining conditions");
          stop.add(0, true);
          return true;
        } else if ((operator == LogicEnum.and && !setResult) || stop.get(0)) {
          Ulog.debug("prioritizeAndRun::detected falsey result; skipping remaining conditions");
          stop.add(0, true);
          return false;
        } else {
          return evaluateConditions(set, operator);
        }
      }));
    }
    return cursor;
  }

  /**
   * Wraps a single condition in a one-element list and uses the list overload.
   */
  private boolean evaluateConditions(Condition conditions, LogicEnum operator) {
    List<Condition> list = new ArrayList<>();
    list.add(conditions);
    return evaluateConditions(list, operator);
  }

  /**
   * 并行计算一组条件，并按逻辑运算符合并结果
   */
  private boolean evaluateConditions(List<Condition> conditions, LogicEnum operator) {
    //同步调用多个异步
    //调用处理条件的异步操作
    List<CompletableFuture> futures = conditions.stream().map(condition -> evaluateCondition(condition)).collect(Collectors.toList());
    // Blocks the current pool thread until every condition in the group has finished; the results
    // are then read with join.
    CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()])).join();
    if (operator == LogicEnum.and) {
      // Each result goes through toString and Boolean.valueOf, so only a value printing as "true"
      // (ignoring case) counts as true.
      return futures.stream().map(f -> f.join()).allMatch(v -> Boolean.valueOf(v.toString()));
    } else {
      return futures.stream().map(f -> f.join()).anyMatch(v -> Boolean.valueOf(v.toString()));
    }
  }

  /**
   * 组合条件递归计算其子条件，否则直接调用 condition 的 evaluate
   */
  private CompletableFuture<Boolean> evaluateCondition(Condition condition) {
    // A composite condition recurses with its own operator and stores its combined result on
    // itself; a leaf condition evaluates against the almanac with the engine's operators.
    if (condition.isBooleanOperator()) {
      List<Condition> subConditions = condition.getLogicArray();
      CompletableFuture<Boolean> comparisonPromise = prioritizeAndRun(subConditions, Condition.booleanOperator(condition));
      return comparisonPromise.thenCompose(comparisonValue -> CompletableFuture.supplyAsync(() -> {
        condition.setResult(comparisonValue);
        Ulog.debug("=========" + condition.getName() + "  执行结果  " + comparisonValue);
        return comparisonValue;
      }));
    }
    return condition.evaluate(almanac, engine.getOperators());
  }

  /**
   * 根据条件优先级分组，优先级数值大的分组在前
   */
  private List<List<Condition>> prioritizeConditions(List<Condition> conditions) {
    Map<Integer, List<Condition>> map = new HashMap<Integer, List<Condition>>();
    conditions.forEach(condition -> {
      int priority = condition.getPriority();
      if (map.get(priority) == null) {
        map.put(priority, new ArrayList<Condition>());
      }
      map.get(priority).add(condition);
    });
    // Priorities sort descending, so priorities 1, 5 and 3 give the groups [5], [3], [1].
    // Conditions with equal priority share one group and run in parallel.
    return map.keySet().stream().sorted((a, b) -> {
      return a > b ? -1 : 1;
    }).map(priority -> {
      return map.get(priority);
    }).collect(Collectors.toList());
  }

  public String getName() {
    return name;
  }

  public Condition getConditions() {
    return conditions;
  }

  public String getOnFailure() {
    return onFailure;
  }

  public String getOnSuccess() {
    return onSuccess;
  }

  public int getPriority() {
    return priority;
  }

  public Engine getEngine() {
    return engine;
  }

  public void setEngine(Engine engine) {
    this.engine = engine;
  }

  public Almanac getAlmanac() {
    return almanac;
  }

  public void setAlmanac(Almanac almanac) {
    this.almanac = almanac;
  }
}
