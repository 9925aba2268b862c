/*
 * Base for screen components built with an int size, which getItemId returns. It also holds an
 * accent palette and an item border color taken from the active flow's device style.
 */
package unnamed;

/**
 * Command with a size, holding the palette and colors of the active flow.
 */
public abstract class SizedCommand
implements ScreenComponent
{
    private final int size;

    private final AccentColor palette;

    private final RgbColor colors;

    public SizedCommand(int size)
    {
        this.size = size;

        // Both lookups run only here, so the getters return the references captured at
        // construction and never query the flow again.
        this.palette = FlowManager.getActiveFlow().getDevice().getStyle().getAccent();
        this.colors = FlowManager.getActiveFlow().getDevice().getStyle().getItemBorder();
    }

    public final int getItemId()
    {
        return size;
    }

    public final AccentColor getAccentColor()
    {
        return palette;
    }

    public final RgbColor getItemBorderColor()
    {
        return colors;
    }
}
