/*
 * Pairs a LabelItem with an integer position and a primary flag; all three are fixed at
 * construction, since primary has no setter.
 */
package unnamed;

public final class ButtonSlot
{
    private final LabelItem button;

    private final int position;

    private boolean primary;

    public ButtonSlot(LabelItem button, int position, boolean primary)
    {
        this.button = button;
        this.position = position;
        this.primary = primary;
    }

    public ButtonSlot(LabelItem button, int position)
    {
        // The two-argument form makes a non-primary slot.
        this(button, position, false);
    }

    public final LabelItem getButton()
    {
        return button;
    }

    public final int getPosition()
    {
        return position;
    }

    public final boolean isPrimary()
    {
        return primary;
    }
}
