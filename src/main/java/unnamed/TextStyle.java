package unnamed;

/**
 * Mutable text formatting; defaults are size 12, indent 4, no bold, italic or underline.
 */
public final class TextStyle
{
    private String family;

    private String title;

    private int size = 12;

    private boolean bold = false;

    private boolean italic = false;

    /** underline */
    private boolean underline = false;

    /** indent */
    private int indent = 4;

    private RgbColor color;

    /**
     * The default constructor always creates its own color, so copy and assign never see a null
     * color from this path.
     */
    public TextStyle()
    {
        color = new RgbColor();
    }

    /**
     * The color is stored as given; a null here makes copy and assign fail on their color step.
     */
    public TextStyle(RgbColor color)
    {
        this.color = color;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final int getSize()
    {
        return size;
    }

    public final void setSize(int size)
    {
        this.size = size;
    }

    public final boolean isBold()
    {
        return bold;
    }

    public final void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public final boolean isItalic()
    {
        return italic;
    }

    public final void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public final boolean isUnderline()
    {
        return underline;
    }

    public final void setUnderline(boolean underline)
    {
        this.underline = underline;
    }

    public final int getIndent()
    {
        return indent;
    }

    public final void setIndent(int indent)
    {
        this.indent = indent;
    }

    public final RgbColor getColor()
    {
        return color;
    }

    public final void setColor(RgbColor color)
    {
        this.color = color;
    }

    /**
     * Strings and primitives are shared, but the color is copied, so changing the clone's color
     * leaves this one untouched.
     */
    final TextStyle copy()
    {
        final TextStyle clone = new TextStyle();
        clone.family = family;
        clone.title = title;
        clone.size = size;
        clone.bold = bold;
        clone.italic = italic;
        clone.underline = underline;
        clone.indent = indent;
        clone.color = color.copy();
        return clone;
    }

    /**
     * Copies other's values into this style; the color is updated in place rather than replaced,
     * so holders of this color object see the change.
     */
    public final void assign(TextStyle other)
    {
        family    = other.family;
        title     = other.title;
        size      = other.size;
        bold      = other.bold;
        italic    = other.italic;
        underline = other.underline;
        indent    = other.indent;
        color.copyFrom(other.color);
    }
}
