/*
 * Message value holding a code, a remark and a stack-trace string, and formatting them into one
 * display line that BusinessException uses.
 */
package com.jalnerix.msg.pojo;

import com.evvivex.utils.StrUtils;

import java.io.Serializable;

public class Message implements Serializable {
	private String msgCode = "";
	private String msgRemark = "";
	private String msgInfo = "";
	private String msgStackTrace = "";

	public Message() {

	}

	public Message(String msgCode) {
		setMsgCode(msgCode.trim());
	}

	public Message(String msgCode, String msgRemark) {
		setMsgCode(StrUtils.trimStr(msgCode));
		setMsgRemark(StrUtils.trimStr(msgRemark));
	}

	/**
	 * Appends code and info only when msgInfo is non-empty, then the remark and the stack trace,
	 * each in 【】 brackets; setMsgCode copies the code into msgInfo, so code "E01" with remark
	 * "bad" yields "E01：E01【bad】".
	 */
	public String getMsgInfo() {
		String returnMsg = "";
		if (msgInfo != null && !msgInfo.equals("")) {
			returnMsg += msgCode + "：" + msgInfo;
		}
		if (msgRemark != null && !msgRemark.equals("")) {
			returnMsg += "【" + msgRemark + "】";
		}
		if (!StrUtils.isNull(msgStackTrace)) {
			returnMsg += "【" + msgStackTrace + "】";
		}
		return returnMsg;
	}

	public String getMessage() {
		return getMsgInfo();
	}

	public void setMsgCode(String msgCode) {
		this.msgInfo = msgCode;
		this.msgCode = msgCode.trim();
	}

	public void setMsgRemark(String msgRemark) {
		this.msgRemark = msgRemark.trim();
		this.msgStackTrace = "";
	}

	public String getMsgCode() {
		return msgCode;
	}

	public String getMsgRemark() {
		return msgRemark;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Message)) {
			return false;
		}
		Message other = (Message) obj;
		if (getMsgCode().equals(other.getMsgCode()) && getMsgRemark().equals(other.getMsgRemark())) {
			return true;
		}
		return false;
	}

	/**
	 * Uses only the remark, so messages equal by code and remark always share a hash.
	 */
	@Override
	public int hashCode() {
		return msgRemark.hashCode() + msgRemark.hashCode();
	}
}
