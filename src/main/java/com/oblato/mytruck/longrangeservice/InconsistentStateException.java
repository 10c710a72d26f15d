/*
 * Unchecked exception that carries only a message, passed straight to RuntimeException.
 */
package com.oblato.mytruck.longrangeservice;

public class InconsistentStateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InconsistentStateException(String msg) {
		super(msg);
	}
}
