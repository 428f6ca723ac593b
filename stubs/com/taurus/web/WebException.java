// Stand-in for the host framework's web error (com.taurus), which cannot be had.
package com.taurus.web;

/** Ends a request with the reply {"result": code}. */
public class WebException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public WebException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
