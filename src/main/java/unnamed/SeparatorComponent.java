package unnamed;

public final class SeparatorComponent
implements ScreenComponent
{
    private final AccentColor color;

    /**
     * The colour is read once, so later changes in the separator entry are not seen.
     */
    public SeparatorComponent(Separator h)
    {
        // A null separator fails here with NullPointerException, not later when the colour is
        // read.
        this.color = h.getColor();
    }

    public final AccentColor getColor()
    {
        return color;
    }
}
