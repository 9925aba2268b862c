/*
 * Abstract base that holds one mutable text string, shared by the caption, label and instance
 * classes.
 */
package unnamed;

public abstract class Labeled {

    private String text;

    public Labeled(String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
