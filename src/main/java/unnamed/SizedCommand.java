package unnamed;

/**
 * Command with a size, holding the palette and colors of the active flow.
 */
public abstract class SizedCommand
implements Codec
{
    private final int size;

    private final AccentColor palette;

    private final Color2 colors;

    /**
     * Palette and colors are taken from the flow that is active when the command is built; later
     * theme changes do not affect this command.
     */
    public SizedCommand(int size)
    {
        this.size = size;

        this.palette = FlowManager.getActiveFlow().getContext().getTheme().getPalette();
        this.colors = FlowManager.getActiveFlow().getContext().getTheme().getColors();
    }

    public final int getSize()
    {
        return size;
    }

    public final AccentColor getPalette()
    {
        return palette;
    }

    public final Color2 getColors()
    {
        return colors;
    }
}
