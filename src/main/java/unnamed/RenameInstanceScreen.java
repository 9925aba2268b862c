/*
 * Builds the rename screen: one input field keyed RenameInstance and two errors, one for an empty
 * name and one for a name already in use. The checks themselves are not made in this class.
 */
package unnamed;

/**
 * DIGIPASS rename screen.
 */
public final class RenameInstanceScreen extends Screen {

    public RenameInstanceScreen() {
        super("Rename the DIGIPASS", "Rename the DIGIPASS");

        this.addField("RenameInstance", "Change the DIGIPASS name", "Enter the DIGIPASS name");

        this.addError("InstanceNameEmpty", "You must enter a DIGIPASS name.");
        this.addError("InstanceNameAlreadyUsed", "The DIGIPASS name you entered is already used.");
    }
}
