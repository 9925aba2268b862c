/*
 * Named, ordered group of choices; addChoice appends in call order without checking for
 * duplicates, and getChoices returns the live Vector, not a copy.
 */
package unnamed;

import java.util.Vector;

public final class ChoiceGroup
{
    private final String name;
    private final Vector choices;

    public ChoiceGroup(String name)
    {
        this.name = name;
        this.choices = new Vector();
    }

    public final String getName()
    {
        return name;
    }

    public final Vector getChoices()
    {
        return choices;
    }

    public final void addChoice(String label, int value)
    {
        choices.addElement(new Choice(this, label, value));
    }
}
