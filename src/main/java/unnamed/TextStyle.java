/*
 * Holds a font, a family, a size, an alignment, a color and three emphasis flags. copy makes an
 * independent duplicate, including a fresh color from RgbColor.copy. assign overwrites this style
 * in place and copies the other color into the existing color object, so anything holding this
 * style's color sees the change. family has no accessor and moves only through copy and assign.
 */
package unnamed;

/**
 * Mutable text formatting; defaults are size 12, alignment 4 (left), no bold, italic or underline.
 */
public final class TextStyle
{
    private String family;

    private String font;

    private int size = 12;

    private boolean bold = false;

    private boolean italic = false;

    /** underline */
    private boolean underline = false;

    /** 1 center, 4 left, 8 right (the align attribute) */
    private int alignment = 4;

    private RgbColor color;

    public TextStyle()
    {
        color = new RgbColor();
    }

    /**
     * The given color is kept as is, not copied, so changes to a shared RgbColor affect every
     * style that uses it. A null color makes copy and assign fail with NullPointerException.
     */
    public TextStyle(RgbColor color)
    {
        this.color = color;
    }

    public final String getFont()
    {
        return font;
    }

    public final void setFont(String font)
    {
        this.font = font;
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

    public final int getAlignment()
    {
        return alignment;
    }

    public final void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public final RgbColor getColor()
    {
        return color;
    }

    public final void setColor(RgbColor color)
    {
        this.color = color;
    }

    final TextStyle copy()
    {
        // The no-argument constructor makes a default color, which the color line below replaces
        // with the copy.
        final TextStyle clone = new TextStyle();
        clone.family = family;
        clone.font = font;
        clone.size = size;
        clone.bold = bold;
        clone.italic = italic;
        clone.underline = underline;
        clone.alignment = alignment;
        clone.color = color.copy();
        return clone;
    }

    public final void assign(TextStyle other)
    {
        family    = other.family;
        font      = other.font;
        size      = other.size;
        bold      = other.bold;
        italic    = other.italic;
        underline = other.underline;
        alignment = other.alignment;
        color.copyFrom(other.color);
    }
}
