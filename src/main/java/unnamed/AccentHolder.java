package unnamed;

/**
 * Holds one accent colour created with its defaults.
 */
public final class AccentHolder {

    private AccentColor accent = new AccentColor();

    public AccentColor getAccent() {
        return this.accent;
    }
}
