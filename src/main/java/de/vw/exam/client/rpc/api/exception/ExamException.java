package de.vw.exam.client.rpc.api.exception;

/**
 * An error reported by the server, its message meant for the user.
 */
public class ExamException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExamException(String message) {
		super(message);
	}
}
