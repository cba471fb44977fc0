/*
 * Unchecked exception for an invalid image; the wrapping constructor copies the cause's message,
 * and the no-argument one uses "InvalidImage".
 */
package jp.quatenex.pick.android.camera.shooting.controller;

public class InvalidImageException extends RuntimeException {
	static final String MESSAGE = "InvalidImage"; 
	private static final long serialVersionUID = 4798585843425529633L;

	public InvalidImageException() {
		super(MESSAGE);
	}
	
	public InvalidImageException(Throwable throwable) {
		super(throwable.getMessage(), throwable);
	}

	public InvalidImageException(String message) {
		super(message);
	}

}
