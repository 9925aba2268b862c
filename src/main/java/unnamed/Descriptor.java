/*
 * Mutable node description holding a name, colors, image and text settings, flags, and two lazily
 * created Vectors: up to two ButtonSlot commands and any number of ScreenComponent children.
 * getCommands and getChildren both return null before the first add, so callers must check for
 * null, and afterwards they return the live Vector rather than a copy.
 */
package unnamed;

import java.util.Vector;

/**
 * Node descriptor.
 */
public final class Descriptor
{
    /** node name */ 
    private String name;

    /** foreground color */
    private RgbColor foreground;

    /** header background color */
    private AccentColor background;

    /** background image name */
    private String label;

    /** landscape background image name */
    private String hint;

    /** screen background color */
    private RgbColor border;

    /** subnode descriptors, null until one is added */
    private Vector children;

    /** node command buttons, at most two */
    private Vector commands;

    /**
     * enabled, visible and locked all start false.
     */
    private boolean enabled;

    private boolean visible;
    
    /** background image scaling, such as "stretch" */
    private String tooltip;

    private boolean locked;

    /**
     * Plain int with no range check; it defaults to 0, as does level.
     */
    private int weight;

    private int level;

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final Vector getCommands()
    {
        return commands;
    }

    /**
     * Creates the Vector on first use, then refuses a third entry. After two adds the size is 2,
     * so the next call throws IllegalStateException and the Vector keeps its two commands. Null
     * arguments are stored like any other.
     */
    public final void addCommand(ButtonSlot command)
    {
        if (commands == null)
        {
            commands = new Vector();
        }
        if (commands.size() == 2)
        {
            throw new IllegalStateException
              ("too many command added inside descriptor");
        }
        commands.addElement(command);
    }

    public final Vector getChildren()
    {
        return children;
    }

    /**
     * Unlike addCommand there is no limit; children keep insertion order and duplicates are kept.
     */
    public final void addChild(ScreenComponent node)
    {
        if (children == null)
        {
            children = new Vector();
        }
        children.addElement(node);
    }

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(String label)
    {
        this.label = label;
    }

    public final int getLevel()
    {
        return level;
    }

    public final void setLevel(int level)
    {
        this.level = level;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = true;
    }

    public final RgbColor getForeground()
    {
        return this.foreground;
    }

    public final void setForeground(RgbColor foreground)
    {
        this.foreground = foreground;
    }

    public final AccentColor getBackground()
    {
        return this.background;
    }

    public final void setBackground(AccentColor background)
    {
        this.background = background;
    }

    public final RgbColor getBorder()
    {
        return border;
    }

    public final void setBorder(RgbColor border)
    {
        this.border = border;
    }

    public final String getTooltip()
    {
        return tooltip;
    }

    public final void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    public final String getHint()
    {
        return hint;
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
    }

    public final boolean isLocked()
    {
        return locked;
    }

    public final void setLocked(boolean locked)
    {
        this.locked = true;
    }

    public final int getWeight()
    {
        return weight;
    }

    public final void setWeight(int weight)
    {
        this.weight = weight;
    }
}
