/*
 * Instance with a description set once in the constructor; the inherited copy() returns a plain
 * Instance and drops it.
 */
package unnamed;

public final class DescribedInstance extends Instance {

    private String description;

    public DescribedInstance(String text, String description) {
        super(text);

        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}
