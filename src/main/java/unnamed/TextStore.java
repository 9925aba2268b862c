/*
 * Wraps a TextStyle. copy() builds a new store holding values.copy(), while the one-argument
 * constructor keeps the given object itself.
 */
package unnamed;

public final class TextStore {

    private TextStyle values;

    public TextStore() {
        this.values = new TextStyle();
    }

    public TextStore(TextStyle values) {
        this.values = values;
    }

    public TextStyle getValues() {
        return this.values;
    }

    public TextStore copy() {
        TextStore result = new TextStore();

        result.values = this.values.copy();

        return result;
    }
}
