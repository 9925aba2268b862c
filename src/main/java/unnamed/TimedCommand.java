/*
 * LabeledCommand with a fixed long duration; the name passed up is null and no description is set,
 * so hasDescription is false.
 */
package unnamed;

/**
 * Command with a duration.
 */
public final class TimedCommand
extends LabeledCommand
{
    /** Timer duration. */
    private final long duration;

    public TimedCommand(Instance caption, long duration)
    {
        super(null, caption);
        this.duration = duration;
    }

    public final long getDuration()
    {
        return duration;
    }
}
