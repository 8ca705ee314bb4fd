/*
 * Pairs a return code with its text; the no-argument constructor leaves both null until the
 * setters fill them.
 */
package cn.renberia.rmb.message;

import java.io.Serializable;

/**
 * A return code and its text, listed in AppHeader.retList.
 */
public class Ret implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String msg;

	public Ret() {
	}

	public Ret(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
