/*
 * Immutable option holding a label and an int value; ChoiceGroup.addChoice creates these, since
 * the constructor is protected.
 */
package unnamed;

public final class Choice
{
    /** choice label */
    private final String label;

    /** choice value */
    private final int value;

    protected Choice(ChoiceGroup group, String label, int value)
    {
        this.label = label;
        this.value = value;
    }

    public final String getLabel()
    {
        return label;
    }

    public final int getValue()
    {
        return value;
    }
}
