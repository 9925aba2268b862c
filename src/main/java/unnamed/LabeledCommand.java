package unnamed;

/**
 * Command with a caption and an optional description.
 */
public class LabeledCommand
implements ScreenComponent
{
    /** Associated component descriptor. */
    private final Instance component;

    /** True when a description is set. */
    private final boolean hasDescription;

    /** Description of the command, may be null. */
    private final String description;

    /**
     * The name is not stored; hasDescription is true exactly when description is not null.
     */
    public LabeledCommand(String name, Instance caption, String description)
    {
        this.component = caption;
        this.hasDescription = description == null ? false : true;
        this.description = description;
    }

    public LabeledCommand(String name, Instance caption)
    {
        this(name, caption, null);
    }

    public final Instance getComponent()
    {
        return component;
    }

    public final boolean hasDescription()
    {
        return hasDescription;
    }

    public final String getDescription()
    {
        return description;
    }
}
