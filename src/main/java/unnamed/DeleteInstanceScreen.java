/*
 * Builds the delete-confirmation screen: one label naming the instance through the
 * %_InstanceName_% token, plus OK and Cancel buttons captioned Yes and No.
 */
package unnamed;

/**
 * Deletion confirmation screen.
 */
public final class DeleteInstanceScreen extends Screen {

    public DeleteInstanceScreen() {
        super("Delete the DIGIPASS", "Delete the DIGIPASS");

        this.addLabel("ConfirmationMessage",
                "You are about to definitely destroy your DIGIPASS '%_InstanceName_%'. Do you confirm?");

        this.addButton("OK", "Yes");
        this.addButton("Cancel", "No");
    }
}
