/*
 * Mutable description of one table cell: its text, a data-item index, a width, and bold, italic
 * and hidden flags, all read and written through plain getters and setters with no checks.
 */
package unnamed;

/**
 * Cell descriptor.
 */
public final class Cell
{
    /**
     * Null until setText is called; toString then prints it as "null".
     */
    private String text;

    /** index of a data item, -1 by default. */
    private int index = -1;

    /**
     * Cell width, 4 by default.
     */
    private int width = 4;

    private boolean bold = false;

    private boolean italic = false;

    /** when true the cell is hidden */
    private boolean hidden = false;

    public final int getWidth()
    {
        return width;
    }

    public final int getIndex()
    {
        return index;
    }

    public final String getText()
    {
        return text;
    }

    public final boolean isBold()
    {
        return bold;
    }

    public final boolean isHidden()
    {
        return hidden;
    }

    public final boolean isItalic()
    {
        return italic;
    }

    /**
     * Any int is accepted, including zero or negative values.
     */
    public final void setWidth(int value)
    {
        this.width = value;
    }

    public final void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public final void setIndex(int index)
    {
        this.index = index;
    }

    public final void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public final void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public final void setText(String text)
    {
        this.text = text;
    }
    
    @Override
    public final String toString()
    {
         // For a new cell with text "A" this builds "value=A, index=-1, hidden=false, bold=false,
         // italic=false"; width is not part of the string.
         final StringBuffer b = new StringBuffer()
             .append("value=").append(text)
             .append(", index=").append(index)
             .append(", hidden=").append(hidden)
             .append(", bold=").append(bold)
             .append(", italic=").append(italic);
        return b.toString();
    }
}
