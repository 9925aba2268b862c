package unnamed;

public final class PaletteHolder
implements ScreenComponent
{
    private final AccentColor palette;

    /**
     * The accent is read once, so later changes in the holder are not seen.
     */
    public PaletteHolder(AccentHolder h)
    {
        this.palette = h.getAccent();
    }

    public final AccentColor getPalette()
    {
        return palette;
    }
}
