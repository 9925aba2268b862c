package unnamed;

/**
 * Error raised along the flow: a key that names the error and the text shown to the user.
 */
public class FlowException extends RuntimeException {

	/**
	 * Null when built from the message-only constructors.
	 */
	private final String errorCode;

	public FlowException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public FlowException(String errorCode, String message) {
		this(errorCode, message, null);
	}

	public FlowException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public FlowException(String message) {
		this(null, message, null);
	}

	/**
	 * Keeps code and message from result but uses the given cause.
	 */
	public FlowException(FlowException result, Throwable cause) {
		this(result.errorCode, result.getMessage(), cause);
	}

	/**
	 * Copies result whole, keeping its own cause.
	 */
	public FlowException(FlowException result) {
		this(result, result.getCause());
	}

	public String getErrorCode() {
		return errorCode;
	}
}
