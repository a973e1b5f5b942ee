package de.meldalio.util;

/**
 * The {@code OTPException} signals that a OTP algorithm problem of some sort has occurred.
 *
 */
public class OTPException extends Exception {

	/**
	 * Fixed so serialised instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by OTPCipher, which passes only the underlying message.
	 */
	public OTPException() {
		super();
	}

	public OTPException(String message) {
		super(message);
	}

	public OTPException(String message, Throwable cause) {
		super(message, cause);
	}

	public OTPException(Throwable cause) {
		super(cause);
	}
}
