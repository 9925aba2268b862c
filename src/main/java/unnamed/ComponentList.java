/*
 * Ordered list of Instance components; getItems returns the same Vector that add appends to.
 */
package unnamed;

import java.util.Vector;

public final class ComponentList
{
    private Vector items = new Vector();

    public ComponentList()
    {
    }
    
    public final Vector getItems()
    {
        return items;
    }

    public final void add(Instance component)
    {
        items.addElement(component);
    }
}
