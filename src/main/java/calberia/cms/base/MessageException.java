/*
 * Checked exception with a message and an optional integer code, which is 0 unless one is given.
 */
package calberia.cms.base;

public class MessageException extends Exception {

	private int code = 0;

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
