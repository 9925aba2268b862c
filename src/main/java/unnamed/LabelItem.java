/*
 * Concrete Labeled item that holds only its text and adds nothing to it.
 */
package unnamed;

public final class LabelItem extends Labeled {

    public LabelItem(String text) {
        super(text);
    }
}
