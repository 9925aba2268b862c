package unnamed;

/**
 * Dialog-type screen.
 */
public class DialogScreen extends Screen {

    private boolean enabled;

    public DialogScreen(boolean enabled, String name, String title) {
        super(name, title);

        this.enabled = enabled;
    }

    // The enabled argument is ignored; such screens start disabled.
    public DialogScreen(boolean enabled, String name) {
        // Passes false on purpose and leaves the title null.
        this(false, name, null);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Set from the section's enabled attribute.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
