package unnamed;

/**
 * Regroups the colors defined in a theme.
 */
public final class ThemeColors {

    /**
     * Background and foreground both start white.
     */
    private String scaling = "stretch";

    private RgbColor    background       = new RgbColor(255, 255, 255);
    private RgbColor    foreground       = new RgbColor(255, 255, 255);
    /**
     * The header background uses the no-argument AccentColor, so it takes RgbColor's defaults with
     * alpha 0xB3.
     */
    private AccentColor headerBackground = new AccentColor();
    /**
     * AccentColor ignores these arguments but uses the same values anyway.
     */
    private AccentColor accent           = new AccentColor(248, 151, 29);
    private RgbColor    itemBorder       = new RgbColor(136, 136, 136);
    /**
     * Default RgbColor, which is (0, 85, 150).
     */
    private RgbColor    progressBar      = new RgbColor();

    public String getScaling() {
        return this.scaling;
    }

    public void setScaling(String scaling) {
        this.scaling = scaling;
    }

    public RgbColor getBackground() {
        return this.background;
    }

    public RgbColor getForeground() {
        return this.foreground;
    }

    public AccentColor getHeaderBackground() {
        return this.headerBackground;
    }

    public AccentColor getAccent() {
        return this.accent;
    }

    public RgbColor getItemBorder() {
        return this.itemBorder;
    }

    public RgbColor getProgressBar() {
        return this.progressBar;
    }
}
