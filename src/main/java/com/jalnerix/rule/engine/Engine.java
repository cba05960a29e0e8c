/*
 * Holds rules, comparison operators and expression functions, and runs the rules against one
 * parameter object. Rules are grouped by priority, highest first, and groups run one after another
 * on async stages, each waiting for all its rules. A volatile status lets evaluateRules skip rules
 * once the run is no longer RUNNING, and one rule whose top condition has exactly one child runs
 * synchronously instead.
 */
package com.jalnerix.rule.engine;

import com.jalnerix.events.EventEmitter;
import com.jalnerix.msg.exception.BusinessException;
import com.evvivex.logger.Ulog;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

/**
 * 规则引擎
 */
public class Engine extends EventEmitter {
	public List<Rule> ruleList = new ArrayList<>();
	private Map<String, Operator> operators = new HashMap<>();
	/**
	 * Cache of rule groups by descending priority; null means stale, and addRule and a successful
	 * removeRule reset it so prioritizeRules rebuilds it.
	 */
	private List<List<Rule>> prioritizedRules = new ArrayList<>();
	private volatile EngineRunStatus status = EngineRunStatus.READY;
	private Map<String, Object> _functions = new HashMap<>();

	public Engine() {
		// Registers the default operators by name; a later addOperator with the same name replaces
		// one.
		DefOperator.defOperator().forEach(a -> {
			operators.put(a.getName(), a);
		});
	}

	public Engine(String ruleJson) {
		this(JsonUtils.json2List(ruleJson, Rule.class));
		if (StrUtils.isNull(ruleJson)) {
			throw new BusinessException("入参不能为空");
		}
	}

	public Engine(List<Rule> ruleList) {
		this();
		if ((ruleList == null) || ruleList.isEmpty()) {
			throw new BusinessException("入参不能为空");
		}
		ruleList.forEach(rule -> {
			addRule(rule);
		});
	}

	public Engine addRule(Map rule) {
		// these will throw an exception if a rule is invalid
		Rule aRule = new Rule(rule);
		return addRule(aRule);
	}

	/**
	 * 添加行为对象，并重置 prioritizedRules 的缓存
	 *
	 * @param rule
	 * @return {Engine}
	 */
	public Engine addRule(Rule rule) {
		if (rule == null) {
			throw new BusinessException("Engine: addRule() 入参不能为空");
		}
		rule.setEngine(this);
		ruleList.add(rule);
		prioritizedRules = null;
		return this;
	}

	/**
	 * 移除规则
	 *
	 * @param rule
	 * @return {boolean}
	 */
	public boolean removeRule(Rule rule) {
		// instanceof is false for null, so a null argument throws here; removal matches by Rule
		// equality.
		if (!(rule instanceof Rule)) {
			throw new BusinessException("Engine: removeRule() 入参必须是Rule类型");
		}
		boolean flag = ruleList.remove(rule);
		if (flag) {
			prioritizedRules = null;
		}
		return flag;
	}

	/**
	 * @param operator
	 *            操作符名称
	 * @param cb
	 *            比较方法
	 */
	public void addOperator(String operator, BiPredicate<?, ?> cb) {
		if (StrUtils.isNull(operator)) {
			throw new BusinessException("Engine: addOperator() 操作符名称不能为空");
		}
		if (cb == null) {
			throw new BusinessException("Engine: addOperator() 操作符比较方法不能为空");
		}
		Operator aOperator = new Operator(operator, cb);
		this.addOperator(aOperator);
	}

	/**
	 * @param operator
	 * @return {void}
	 */
	public void addOperator(Operator operator) {
		if (operator == null) {
			throw new BusinessException("Engine: addOperator() 入参不能为空");
		}
		Ulog.debug("engine::addOperator name:" + operator.getName());
		operators.put(operator.getName(), operator);
	}

	/**
	 * @param name
	 * @param func
	 * @return {void}
	 */
	public void addFunction(String name, Object func) {
		// Stored here and copied into each run's Almanac after its built-ins, so a name such as
		// "$P" would replace the parameter.
		this._functions.put(name, func);
	}

	/**
	 * 按优先级对规则分组，优先级高的在前
	 *
	 * @return {List<List<Rule>>}
	 */
	private List<List<Rule>> prioritizeRules() {
		if (prioritizedRules == null) {
			// order : {priority:[sameRule]}
			Map<Integer, List<Rule>> sets = new HashMap<>();
			for (int i = 0; i < ruleList.size(); i++) {
				final Rule rule = ruleList.get(i);
				final int priority = rule.getPriority();
				if (sets.get(priority) == null) {
					sets.put(priority, new ArrayList<>());
				}
				sets.get(priority).add(rule);
			}
			// Example: priorities 1, 3, 1, 2 give [[p3], [p2], [p1, p1]], list order kept within a
			// group; the comparator never returns 0, harmless since keys are unique.
			prioritizedRules = sets.keySet().stream()
					.sorted((a, b) -> a > b ? -1 : 1) //默认是升序转为降序
					.map(priority -> sets.get(priority))
					.collect(Collectors.toList());

		}
		return prioritizedRules;
	}

	/**
	 * 停止处理任何规则
	 *
	 * @return {Engine}
	 */

	private Engine stop() {
		status = EngineRunStatus.FINISHED;
		return this;
	}

	/**
	 * 异步运行同一优先级的规则，并等待全部完成
	 *
	 * @param ruleArray
	 * @param almanac
	 */
	private void evaluateRules(List<Rule> ruleArray, Almanac almanac) {
		List<CompletableFuture> list = ruleArray.stream().map(rule -> {
			// Status is read once per rule while building the list, so rules already started keep
			// running after the status changes.
			if (status != EngineRunStatus.RUNNING) {
				Ulog.info("engine::run status:" + status + "; skipping remaining rules");
				return null;
			}
			return rule.evaluate(almanac);
		}).collect(Collectors.toList());
		// Blocks this pool thread until every rule future of the group completes.
		CompletableFuture.allOf(list.toArray(new CompletableFuture[list.size()])).join();
	}

	/**
	 * @param objParam
	 *            规则解析需要的参数
	 * @return {Object}
	 */
	public Object run(Object objParam) {
		// ready running
		status = EngineRunStatus.RUNNING;
		final Almanac almanac = new Almanac(objParam);
		this._functions.forEach((k, v) -> {
			almanac.addFunction(k, v);
		});

		// Fast path: one rule whose top condition holds exactly one child runs synchronously and
		// returns that rule's result, not objParam.
		int size = this.ruleList.get(0).getConditions().getLogicArray().size();
		if (this.ruleList.size() == 1 && size == 1) {
			return run4SingleThread(almanac, objParam);
		}
		final List<List<Rule>> orderSets = prioritizeRules();

		CompletableFuture<Object> cursor = CompletableFuture.completedFuture(objParam);
		for (int i = 0; i < orderSets.size(); i++) {
			final List<Rule> ruleList = orderSets.get(i);
			// 分组，取任务
			cursor = cursor.thenCompose(v ->
					CompletableFuture.supplyAsync(() -> {
						// thenCompose chains each group after the previous one, so priorities run
						// strictly in order while rules inside a group may overlap.
						evaluateRules(ruleList, almanac);
						return v;
					}));
		}
		// The cursor only carries objParam through the chain, so this path returns the original
		// parameter; join rethrows any rule failure wrapped in CompletionException.
		Object result = cursor.join();
		status = EngineRunStatus.FINISHED;
		return result;
	}

	/**
	 * 单线程执行规则
	 *
	 * @param almanac
	 * @param objParam
	 */
	private Object run4SingleThread(final Almanac almanac, Object objParam) {
		return this.ruleList.get(0).evaluate4SingleThread(almanac);
	}

	public Map<String, Operator> getOperators() {
		return operators;
	}


}
