/*
 * Labeled item that also owns a TextStyle of values. copy() builds a new Instance with the same
 * text and a TextStyle.copy() of those values.
 */
package unnamed;

public class Instance extends Labeled {

    private TextStyle values = new TextStyle();

    public Instance(String text) {
        super(text);
    }

    public final TextStyle getValues() {
        return this.values;
    }

    public final void setValues(TextStyle values) {
        this.values = values;
    }

    /**
     * The result is always a plain Instance, even for NamedInstance or DescribedInstance, so their
     * extra fields are not carried over.
     */
    public final Instance copy() {
        Instance result = new Instance(this.getText());

        result.values = this.values.copy();

        return result;
    }
}
