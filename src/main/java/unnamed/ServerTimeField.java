/*
 * Holds one field name, serverTime by default. ResponseFields extends it, and its accessors are
 * final, so subclasses cannot override them.
 */
package unnamed;

public class ServerTimeField {

    private String name = "serverTime";

    /*
     * Getters & setters
     */

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
