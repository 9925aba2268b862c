/*
 * Builds a yes/no prompt that asks whether to enable the application, with OK captioned Yes and
 * Cancel captioned No.
 */
package unnamed;

/**
 * Application enabling screen.
 */
public final class EnableScreen extends Screen {

    public EnableScreen() {
        // Both the name and the title are null here, unlike most screens in this package.
        super(null, null);

        this.addLabel("EnableMessage", "Do you want to enable your DIGIPASS+ application?");

        this.addButton("OK", "Yes");
        this.addButton("Cancel", "No");
    }
}
