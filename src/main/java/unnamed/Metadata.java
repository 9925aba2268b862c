/*
 * Mutable bag of eight independent string properties, each null until its setter runs and returned
 * exactly as stored, with no validation or trimming.
 */
package unnamed;

public final class Metadata
{
    private String name;

    private String value;

    private String caption;

    private String hint;

    private String summary;

    /**
     * Stored as a plain String; nothing here parses or checks it as a URL.
     */
    private String url;

    private String icon;

    private String tooltip;

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getValue()
    {
        return value;
    }

    public final void setValue(String value)
    {
        this.value = value;
    }

    public final String getCaption()
    {
        return caption;
    }

    public final void setCaption(String caption)
    {
        this.caption = caption;
    }

    public final String getHint()
    {
        return hint;
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
    }

    public final void setSummary(String summary)
    {
        this.summary = summary;
    }

    public final String getSummary()
    {
        return summary;
    }

    public final String getUrl()
    {
        return url;
    }

    public final void setUrl(String url)
    {
        this.url = url;
    }

    public final String getIcon()
    {
        return icon;
    }

    public final void setIcon(String icon)
    {
        this.icon = icon;
    }

    public final String getTooltip()
    {
        return tooltip;
    }

    public final void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }
}
