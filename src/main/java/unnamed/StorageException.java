package unnamed;

/**
 * <p>Standard exception thrown by the {@link KeyValueStore} operations.</p>
 */
public final class StorageException extends Exception {

    /**
     * <p>Constructor for the {@code StorageException}.</p>
     *
     * @param errorCode the error code associated with the error.
     */
    public StorageException(final int errorCode) {
        // Passes a null cause, so getCause() returns null.
        this(errorCode, null);
    }

    /**
     * <p>Constructor for the {@code StorageException}.</p>
     *
     * @param errorCode the error code associated with the error.
     * @param throwable the {@code Throwable} that is associated with this
     *                  exception.
     */
    public StorageException(final int errorCode, final Throwable throwable) {
        // Only the cause reaches Exception; when non-null, the message becomes the cause's
        // toString().
        super(throwable);
    }

}
