package unnamed;

/**
 * <p>Custom class with the following purpose: encapsulate byte[] and error code
 * on the same return.</p>
 *
 */

public final class CipherOutput {

    /**
     * <p>Code of the error</p>
     */
    private int code;

    /**
     * <p>The operation output.</p>
     */
    private byte[] data;

    /**
     * <p>Creates a new instance for the {@code CipherOutput}.</p>
     *
     * <p>Only wraps an error code.</p>
     *
     * @param errorCode Error code associated to the operation result.
     */
    public CipherOutput(final int errorCode) {
        // Leaves data null; KeyValueStore reads getOutput() only when the code is 0.
        this(errorCode, null);
    }

    /**
     * <p>Creates a new instance for the {@code CipherOutput}.</p>
     *
     * @param errorCode Error code associated to the operation result.
     * @param operationData Result of an operation.
     */
    public CipherOutput(final int errorCode, final byte[] operationData) {
        this.code = errorCode;
        this.data = operationData;
    }

    /**
     * <p>Gets the error.</p>
     *
     * @return error code.
     */
    public final int getCode() {
        return this.code;
    }

    /**
     * <p>Gets the operation output.</p>
     *
     * @return operation output.
     */
    public final byte[] getOutput() {
        // Returns the stored array itself, not a copy.
        return this.data;
    }
}
