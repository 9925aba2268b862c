package unnamed;

import java.util.Vector;

/**
 * A command with a set of associated items.
 */
public final class CommandGroup
implements ScreenComponent
{
    /** command item */
    private final LabeledCommand command;

    /** associated items */
    private final Vector items;

    /**
     * The items vector is shared with the caller, not copied.
     */
    public CommandGroup(LabeledCommand command, Vector items)
    {
        this.command = command;
        this.items = items;
    }

    public final LabeledCommand getCommand()
    {
        return command;
    }

    public final Vector getItems()
    {
        return items;
    }
}
