package unnamed;

/**
 * Regroups the colors defined in a theme.
 */
public final class ThemeColors {

    /**
     * Background and foreground both start white.
     */
    private String scaling = "stretch";

    private Color2      background = new Color2(255, 255, 255);
    private Color2      foreground = new Color2(255, 255, 255);
    /**
     * The border uses the no-argument AccentColor, so it takes Color2's defaults with alpha 0xB3.
     */
    private AccentColor border     = new AccentColor();
    /**
     * AccentColor ignores these arguments but uses the same values anyway.
     */
    private AccentColor accent     = new AccentColor(248, 151, 29);
    private Color2      shadow     = new Color2(136, 136, 136);
    /**
     * Default Color2, which is (0, 85, 150).
     */
    private Color2      highlight  = new Color2();

    public String getScaling() {
        return this.scaling;
    }

    public void setScaling(String scaling) {
        this.scaling = scaling;
    }

    public Color2 getBackground() {
        return this.background;
    }

    public Color2 getForeground() {
        return this.foreground;
    }

    public AccentColor getBorder() {
        return this.border;
    }

    public AccentColor getAccent() {
        return this.accent;
    }

    public Color2 getShadow() {
        return this.shadow;
    }

    public Color2 getHighlight() {
        return this.highlight;
    }
}
