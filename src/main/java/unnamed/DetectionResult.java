/*
 * Carries an integer result code and, optionally, the exception behind it; the one-argument
 * constructor leaves the cause null.
 */
package unnamed;

public final class DetectionResult {

	private int code;
	private Exception cause;

	public DetectionResult(int code) {
		this.code = code;
	}

	public DetectionResult(Exception cause, int code) {
		this.cause = cause;
		this.code = code;
	}

	public final int getCode() {
		return this.code;
	}

	public final Exception getCause() {
		return this.cause;
	}
}
