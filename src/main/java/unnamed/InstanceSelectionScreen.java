/*
 * Dialog screen that starts disabled, with one empty dynamic slot keyed InstanceList; its name and
 * title differ.
 */
package unnamed;

/**
 * DIGIPASS selection screen.
 */
public final class InstanceSelectionScreen extends DialogScreen {

    public InstanceSelectionScreen() {
        super(false, "Select a DIGIPASS", "Add a DIGIPASS");

        this.addEmptyDynamic("InstanceList");
    }
}
