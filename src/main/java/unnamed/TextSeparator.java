/*
 * Holds one Instance with empty text and its own new TextStyle values.
 */
package unnamed;

public final class TextSeparator {

    private Instance item = new Instance("");

    public Instance getItem() {
        return this.item;
    }
}
