package unnamed;

/**
 * Failure model.
 */
public final class Failure
{
    /** Failure message */
    private final String message;

    private boolean cancelled;

    private boolean retryable;

    /** Error cause if not null. */
    private Throwable cause;

    public Failure(String message)
    {
        this.message = message;
        this.cancelled = false;
        this.retryable = false;
    }

    /**
     * The error code is read but not stored; cancelled and retryable start as false.
     */
    public Failure(FlowException e)
    {
        this.message = e.getMessage();
        this.cause = e.getCause();
        e.getErrorCode();
    }

    public final String getMessage()
    {
        return message;
    }

    /**
     * The fatal flag has no effect.
     */
    public final void cancel(boolean fatal)
    {
        this.cancelled = true;
    }
    
    public final boolean isCancelled()
    {
        return cancelled;
    }

    public final Throwable getCause()
    {
        return cause;
    }

    public final boolean isRetryable()
    {
        return retryable;
    }

    public final void setRetryable(boolean retryable)
    {
        this.retryable = retryable;
    }
}
