package unnamed;

/**
 * Token derivation screen.
 */
public final class TokenDerivationScreen extends Screen {

    /**
     * Creates a new token derivation screen.
     */
    public TokenDerivationScreen() {
        // Only the name and title are set; no labels are added.
        super("Token derivation", "Re-generate derivation code");
    }
}
