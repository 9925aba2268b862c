package unnamed;

/**
 * A Separator entry of the action list; its colour is created with its defaults.
 */
public final class Separator {

    /**
     * Never null: every separator starts with its own default colour object.
     */
    private AccentColor color = new AccentColor();

    public AccentColor getColor() {
        return this.color;
    }
}
