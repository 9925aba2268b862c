package unnamed;

/**
 * Failure model.
 */
public final class Failure
{
    /** Failure message */
    private final String message;

    private boolean cancelled;

    private boolean fatal;

    /** Error cause if not null. */
    private Throwable cause;

    public Failure(String message)
    {
        this.message = message;
        this.cancelled = false;
        this.fatal = false;
    }

    /**
     * Cancelled and fatal start as false.
     */
    public Failure(FlowException e)
    {
        this.message = e.getMessage();
        this.cause = e.getCause();
    }

    public final String getMessage()
    {
        return message;
    }

    /**
     * The argument has no effect.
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

    public final boolean isFatal()
    {
        return fatal;
    }

    public final void setFatal(boolean fatal)
    {
        this.fatal = fatal;
    }
}
