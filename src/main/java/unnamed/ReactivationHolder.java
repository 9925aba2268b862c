package unnamed;

/**
 * Holds one item named "Reactivation".
 */
public final class ReactivationHolder implements Codec {

    private NamedInstance item = new NamedInstance("Reactivation");

    public NamedInstance getItem() {
        return this.item;
    }
}
