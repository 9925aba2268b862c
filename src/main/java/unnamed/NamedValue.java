/*
 * Mutable pair of label and value strings; both are null until set, and neither setter checks its
 * input.
 */
package unnamed;

public final class NamedValue
{
    private String label;

    private String value;

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(String label)
    {
        this.label = label;
    }

    public final String getValue()
    {
        return value;
    }

    public final void setValue(String value)
    {
        this.value = value;
    }
}
