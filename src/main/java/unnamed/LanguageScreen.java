package unnamed;

/**
 * Language selection screen.
 */
public final class LanguageScreen extends Screen {

    /**
     * Creates a new language selection screen.
     */
    public LanguageScreen() {
        // The name and title differ.
        super("Languages", "Change language");

        // Starts empty; the list is filled elsewhere.
        this.addEmptyDynamic("LanguageList");
    }
}
