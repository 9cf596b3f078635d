package com.talletia.zdm.c.proxy;

import java.io.IOException;

/**
 * IOException that also keeps the numeric code passed in with the message.
 */
public class HttpException extends IOException {

	/**
	 * 错误代码
	 */
	private int code;

	/**
	 * 
	 * @param code
	 *            错误代码
	 * @param message
	 *            提示信息
	 */
	public HttpException(int code, String message) {
		super(message);
		this.code = code;
	}
}
