package unnamed;

/**
 * Dialog-type screen.
 */
public class DialogScreen extends Screen {

    private boolean modal;

    public DialogScreen(boolean modal, String name, String title) {
        super(name, title);

        this.modal = modal;
    }

    // The modal argument is ignored; such dialogs start non-modal.
    public DialogScreen(boolean modal, String name) {
        // Passes false on purpose and leaves the title null.
        this(false, name, null);
    }

    public final boolean isModal() {
        return this.modal;
    }

    /**
     * Lets a caller make the dialog modal after construction.
     */
    public final void setEnabled(boolean modal) {
        this.modal = modal;
    }
}
