package unnamed;

/**
 * Labeled command with an index and colors.
 */
public final class IndexedCommand
extends LabeledCommand
{
    /**
     * Component index.
     */
    private final int index;

    /**
     * Component colors.
     */
    private final RgbColor colors;

    /**
     * The label goes to the parent as a name, which is not kept.
     */
    public IndexedCommand(String label, Instance caption, int index, RgbColor colors)
    {
        super(label, caption);
        this.index = index;
        this.colors = colors;
    }

    public final int getIndex()
    {
        return index;
    }

    public final RgbColor getColors()
    {
        return colors;
    }
}
