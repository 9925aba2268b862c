/*
 * Concrete Labeled item that holds only its text and adds nothing to it.
 */
package unnamed;

public final class CaptionItem extends Labeled {

    public CaptionItem(String text) {
        super(text);
    }
}
