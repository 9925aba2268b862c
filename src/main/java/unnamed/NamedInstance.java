/*
 * Instance with an optional name that is null until setName is called; the inherited copy() drops
 * it.
 */
package unnamed;

public final class NamedInstance extends Instance {

    private String name = null;

    public NamedInstance(String text) {
        super(text);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
