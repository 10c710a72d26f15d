/*
 * Holds the general result of a service response: a numeric code, a message and a list of typed
 * errors, each with its own message.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.List;

/**
 * Meta data model (part of a service response describing the general result).
 */

public class Meta {

	private int mCode;
	private String mMsg;
	private List<Error> mErrors;

	public Meta() {}

	/**
	 * Package-private, so only classes in this package can build a populated Meta or Error.
	 */
	Meta(int code, String msg, List<Error> errors) {
		this.mCode = code;
		this.mMsg = msg;
		this.mErrors = errors;
	}

	public int getCode() {
		return this.mCode;
	}

	public String getMsg() {
		return this.mMsg;
	}

	public List<Error> getErrors() {
		return this.mErrors;
	}

	public static class Error {
		private String mType;
		private String mMsg;

		public Error() {}

		Error(String type, String msg) {
			this.mType = type;
			this.mMsg = msg;
		}

		public String getType() {
			return this.mType;
		}

		public String getMsg() {
			return this.mMsg;
		}
	}
}
