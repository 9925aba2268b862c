/*
 * Holds a single NamedInstance captioned Reactivation, whose name starts null.
 */
package unnamed;

public final class ReactivationHolder {

    private NamedInstance item = new NamedInstance("Reactivation");

    public NamedInstance getItem() {
        return this.item;
    }
}
