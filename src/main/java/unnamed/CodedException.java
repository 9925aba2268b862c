/*
 * Checked exception holding a cause, possibly null, which its own getCause returns.
 */
package unnamed;

public final class CodedException extends Exception {

	/**
	 * Thrown exception.
	 */
	private Throwable cause;
	
	public CodedException(int code, Throwable cause) {
		this.cause = cause;
	}

	public CodedException(int code) {
		this(code, null);
	}
	
	public final Throwable getCause() {
		return cause;
	}

}
