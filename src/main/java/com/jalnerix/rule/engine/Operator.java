/*
 * Named binary operator wrapping a comparison callback and an operand validator; evaluate runs the
 * callback only when both operands pass the validator.
 */
package com.jalnerix.rule.engine;

import com.jalnerix.msg.exception.BusinessException;
import com.evvivex.utils.StrUtils;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * 运算符号
 * 
 *         注意这里的操作符是二元操作符，哪边是左边，哪边是右边在调用的时候需要约定好
 */
public class Operator<T> {
	private String name = "";

	private BiPredicate<T, T> cb; // callback

	/** 操作值验证方法 */
	private Predicate<T> factValueValidator = obj -> true;

	/**
	 * @param opt
	 * @param cb
	 */
	public Operator(String opt, BiPredicate<T, T> cb) {
		this(opt, cb, null);
	}

	/**
	 * Rejects an empty name or a null callback with BusinessException; a null validator keeps the
	 * default that accepts any value.
	 */
	public Operator(String opt, BiPredicate<T, T> cb, Predicate<T> factValueValidator) {
		if (StrUtils.isNull(opt)) {
			throw new BusinessException("操作符不能为空");
		}
		if (cb == null) {
			throw new BusinessException("校验方法不能为空");
		}
		if(factValueValidator != null){
			this.factValueValidator = factValueValidator ;
		}
		this.name = opt;
		this.cb = cb;
	}

	/**
	 * 执行运算，两边的值都通过验证时才调用比较方法
	 *
	 * @param leftValue
	 * @param rightValue
	 * @return {boolean}
	 */
	public boolean evaluate(T leftValue, T rightValue) {
		// If either operand fails validation the result is false and the callback is not called,
		// so "<" and ">=" both give false for "abc".
		if(factValueValidator.test(leftValue) && factValueValidator.test(rightValue)){
			return cb.test(leftValue, rightValue);
		}
		return false ;
	}

	public String getName() {
		return this.name;
	}

}
