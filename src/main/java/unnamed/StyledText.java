/*
 * Screen component naming a piece of text and its TextStyle; the style is held by reference, not
 * copied.
 */
package unnamed;

public final class StyledText
implements ScreenComponent
{
    private String name;

    private TextStyle style;

    public StyledText(String name, TextStyle style)
    {
        this.name = name;
        this.style = style;
    }

    public final String getName()
    {
        return name;
    }

    public final TextStyle getStyle()
    {
        return style;
    }
}
