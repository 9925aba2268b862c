package unnamed;

public final class AccentColor extends RgbColor {

    /**
     * Starts at 0xB3, which is 179.
     */
    private int alpha = 0xB3;

    // The arguments are ignored; the color is always (248, 151, 29).
    public AccentColor(int r, int g, int b) {
        // Whatever values are passed, the color is 248, 151, 29.
        super(248, 151, 29);
    }

    /**
     * Gets RgbColor's default (0, 85, 150).
     */
    public AccentColor() {}

    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
