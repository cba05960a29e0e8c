/*
 * Builds a condition tree from a map: a leaf compares a fact expression with a value expression
 * through a named operator, and an and/or node holds child conditions built recursively. Only
 * leaves evaluate: checkParam rejects boolean nodes and resolves the operator from the caller's
 * map, then both expressions go through an Almanac and are compared. Each evaluation stores the
 * resolved strings and the outcome on the instance, so the getters show the last run.
 */
package com.jalnerix.rule.engine;

import com.jalnerix.msg.exception.BusinessException;
import com.evvivex.logger.Ulog;
import com.evvivex.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * 条件对象
 * 
 *         包含参数检测和 条件逻辑判定的具体实现
 */
public class Condition {
	private String name = "";
	private String fact = ""; // 左值表达式
	private String factResult = ""; // 左值解析结果
	private String operator = "";
	private String value = ""; // 右值表达式
	private String valueResult = ""; // 右值解析结果
	private int priority = 1;
	private boolean result = false;
	/**
	 * Children of an and/or node; empty for a leaf, and booleanOperator treats a node as and/or
	 * only while this list is non-empty.
	 */
	private List<Condition> logicArray = new ArrayList();

	/**
	 * @param conMap
	 *            新条件对象 <code>
			{
	  			fact: 'score', operator: '>', value: 70
	  		}
	  	</code>
	 */
	public Condition(Map conMap) {
		if (!StrUtils.isNull(conMap.get("name"))) {
			this.name = StrUtils.trimStr(conMap.get("name"));
		}
		// A map with either an and or an or key becomes a boolean node; fact, operator, value and
		// priority are then ignored.
		if ((conMap.get(LogicEnum.and.toString()) == null) && (conMap.get(LogicEnum.or.toString()) == null)) {
			// 没有更多布尔表达式
			if (StrUtils.isNull(conMap.get("fact"))) {
				throw new BusinessException("Condition: constructor fact 不能为空");
			}
			if (StrUtils.isNull(conMap.get("operator"))) {
				throw new BusinessException("Condition: constructor operator 不能为空");
			}
			if (StrUtils.isNull(conMap.get("value"))) {
				throw new BusinessException("Condition: constructor value 不能为空");
			}
			this.fact = StrUtils.trimStr(conMap.get("fact"));
			this.operator = StrUtils.trimStr(conMap.get("operator"));
			this.value = StrUtils.trimStr(conMap.get("value"));
			if (!StrUtils.isNull(conMap.get("priority"))) {
				this.priority = Integer.parseInt(StrUtils.trimStr(conMap.get("priority")));
			}
		} else {
			// and 或者 or 的条件表达式 逻辑中嵌套了其他的布尔表达式
			// 取表达式的类型
			String booleanOperator = booleanOperator4Obj(conMap);
			@SuppressWarnings("unchecked")
			List<Map> logicArray = (List<Map>) conMap.get(booleanOperator);
			// Each map in the list becomes a child Condition through this same constructor, so
			// nesting can go to any depth; a null list throws BusinessException.
			if ((logicArray != null) && (logicArray instanceof List)) {
				this.operator = booleanOperator;
				for (Map subCm : logicArray) {
					this.logicArray.add(new Condition(subCm));
				}
			} else {
				throw new BusinessException(booleanOperator + " 必须是数组");
			}
		}
	}

	/**
	 * 单线程运行条件
	 * 
	 * @param almanac
	 * @param operatorMap
	 * @return {boolean}
	 */
	public boolean evaluate4SingleThread(Almanac almanac, Map<String, Operator> operatorMap) {
		// 1- 校验参数是否合法
		Operator aOperator = checkParam(almanac, operatorMap);

		// 2- 解析右值和左值后比较
		String right = StrUtils.trimStr(almanac.getValue(this.value));
		// The value is resolved before the fact; both go through Almanac.getValue, so text without
		// "$" is compared literally.
		String left = StrUtils.trimStr(almanac.getValue(this.fact));
		boolean result = aOperator.evaluate(left, right);
		Ulog.debug(this.name + " condition::evaluate <" + left + " " + this.operator + "  " + right + "> (" + result + ")");
		this.factResult = left;
		this.valueResult = right;
		this.result = result;
		return result;
	}

	/**
	 * 异步执行限定条件比较
	 * 
	 * @param almanac
	 * @param operatorMap
	 * @return CompletableFuture<Boolean>
	 */
	public CompletableFuture<Boolean> evaluate(Almanac almanac, Map<String, Operator> operatorMap) {
		// 1- 校验参数是否合法
		Operator aOperator = checkParam(almanac, operatorMap);

		// 2- 并行解析右值和左值后比较
		return getValue(almanac, this.value) // 右值
				.thenCombine(getValue(almanac, this.fact), (right, left) -> {
					// thenCombine hands the value result first and the fact result second,
					// matching the order of the two futures; the fields may be written on a pool
					// thread.
					boolean result = aOperator.evaluate(left, right);
					this.factResult = left;
					this.valueResult = right;
					this.result = result;
					return result;
				});
	}

	/**
	 * Checks run in order: almanac, a non-empty operator map, not a boolean node, then a known
	 * operator name; the first failure throws BusinessException.
	 */
	private Operator checkParam(Almanac almanac, Map<String, Operator> operatorMap) {
		if (almanac == null) {
			throw new BusinessException("almanac 不能为空");
		}
		if ((operatorMap == null) || operatorMap.isEmpty()) {
			throw new BusinessException("操作符 不能为空");
		}
		if (this.isBooleanOperator()) {
			throw new BusinessException("不能对 and 或 or 数组执行 evaluate() 运行");
		}
		Operator aOperator = operatorMap.get(this.operator);
		if (aOperator == null) {
			throw new BusinessException("未知的比较符类型 : " + this.operator);
		}
		return aOperator;
	}

	private CompletableFuture<String> getValue(final Almanac almanac, final String expression) {
		// Runs on CompletableFuture's default async executor, usually the common ForkJoinPool, so
		// fact and value evaluate concurrently on the same Almanac.
		return CompletableFuture.supplyAsync(() -> {
			return StrUtils.trimStr(almanac.getValue(expression));
		});
	}

	/**
	 * 获取表达式的类型
	 * 
	 * @param condition
	 * @return {String}
	 */
	public static String booleanOperator4Obj(Map<String, Object> condition) {
		// or wins when both keys exist; an empty-string or value falls through to and, and null
		// comes back if neither applies.
		if ((condition.get(LogicEnum.or.toString()) != null) && !"".equals(condition.get(LogicEnum.or.toString()))) {
			return LogicEnum.or.toString();
		}
		if (condition.get(LogicEnum.and.toString()) != null) {
			return LogicEnum.and.toString();
		}
		return null;
	}

	/**
	 * 获取表达式的类型
	 * 
	 * @param condition
	 * @return {LogicEnum}
	 */
	public static LogicEnum booleanOperator(Condition condition) {
		// Reads the operator stored by the constructor; a node built from an empty and/or list has
		// no children and yields null here.
		if (condition.logicArray.size() > 0) {
			if (condition.operator.equals(LogicEnum.or.toString())) {
				return LogicEnum.or;
			}
			if (condition.operator.equals(LogicEnum.and.toString())) {
				return LogicEnum.and;
			}
		}
		return null;
	}

	/**
	 * 获取表达式的类型
	 * 
	 * @return {LogicEnum}
	 */
	public LogicEnum booleanOperator() {
		return booleanOperator(this);
	}

	/**
	 * 判定表达式是否是布尔比较
	 * 
	 * @return boolean
	 */
	public boolean isBooleanOperator() {
		return booleanOperator(this) != null;
	}

	// getters
	public String getFact() {
		return this.fact;
	}

	public String getFactResult() {
		return this.factResult;
	}

	public String getOperator() {
		return this.operator;
	}

	public String getValue() {
		return this.value;
	}

	public String getValueResult() {
		return this.valueResult;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public int getPriority() {
		return priority;
	}

	public List<Condition> getLogicArray() {
		return logicArray;
	}

	public String getName() {
		return name;
	}






	/**
	 * for test
	 * @param args
	 */
	public static void main(String[] args){
		// Nothing waits on this chain, so the final debug line can be logged before either stage
		// runs; the stages log 0 and then 1.
		CompletableFuture.supplyAsync(() -> {
			return 0;
		}).thenApply(i -> {
			Ulog.info(i) ;
			return ++i;
		}).thenApplyAsync(i -> {
			Ulog.info(i) ;
			return ++i ;
		});

		Ulog.debug("执行完成了");


	}
}
