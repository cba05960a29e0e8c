/*
 * Runtime exception that gathers Message objects and renders them together as its message text;
 * addMessage can add more after construction.
 */
package com.jalnerix.msg.exception;

import com.jalnerix.msg.pojo.Message;
import com.evvivex.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class BusinessException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private List<Message> msgList = new ArrayList<Message>();

	public BusinessException() {
	}

	public BusinessException(Message msg) {
		msgList.add(msg);
	}

	public BusinessException(String msg) {
		msgList.add(new Message("", msg));
	}


	/**
	 * Builds the text from each Message's getMsgInfo in insertion order, passing a newline to
	 * StrUtils.append.
	 */
	@Override
	public String getMessage() {
		StringBuilder msg = new StringBuilder();
		for (Message msgObj : msgList) {
			StrUtils.append(msg, msgObj.getMsgInfo(), "\n");
		}
		return msg.toString();
	}

	public void addMessage(Message msg) {
		msgList.add(msg);
	}
}
