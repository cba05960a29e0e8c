/*
 * Evaluates JEXL expressions against one shared map context that holds the rule parameter under
 * "$P", helper objects under "$" and "benefit", and any functions added later by name.
 */
package com.jalnerix.rule.engine;

import com.jalnerix.jexl.BenefitUtil;
import com.jalnerix.jexl.Util;
import com.jalnerix.msg.exception.BusinessException;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;
import com.evvivex.logger.Ulog;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

/**
 * 规则引擎使用的表达式解析环境
 */
public class Almanac {
	/** 表达式解析器 */
	private JexlEngine jexl = new JexlBuilder().create();
	/** 表达式运行时的环境变量和方法 */
	private JexlContext jc = new MapContext();

	/**
	 * 构造函数
	 * @param param 条件解析需要的参数
	 */
	public Almanac(Object param) {
		jc.set("$", new Util());
		jc.set("$P", param);
		jc.set("benefit", new BenefitUtil());
	}

	/**
	 * 将方法放入表达式运行时的环境中
	 *
	 * @param name
	 *            方法名
	 * @param obj
	 *            提交执行方法
	 * @return Almanac
	 */
	public Almanac addFunction(String name, Object obj) {
		// Same-named entries replace earlier ones, including "$", "$P" and "benefit"; returns this
		// so calls can be chained.
		jc.set(name, obj);
		return this;
	}

	/**
	 * 解析表达式字符串，不含 $ 的表达式原样返回
	 *
	 * @param expression
	 * @return {Object}
	 */
	public Object getValue(String expression) {
		Object value = null;
		try {
			// Text with no "$" is a literal: for "70" the String "70" comes back, not a number,
			// and nothing is parsed.
			if (expression.indexOf("$") < 0) {
				return expression;
			}
			JexlExpression e = jexl.createExpression(expression);
			value = e.evaluate(jc);
			Ulog.debug("条件解析结果 " + value + " 条件表达式 = " + e.getParsedText());
			return value;
		} catch (Throwable e) {
			Ulog.error(e);
			// Logs the expression and the "$P" parameter as JSON before rethrowing as
			// BusinessException.
			Ulog.info("*********JexlExpression:" + expression + "**********value:" + StrUtils.trimStr(value) + "*******JC" + JsonUtils.toJson(jc.get("$P")));
			throw new BusinessException("!!!****JexlExpression " + expression + " , " + e.getMessage().split("getValue@")[1]);
		}
	}
}
