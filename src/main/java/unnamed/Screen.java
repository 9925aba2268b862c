package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Screen content held in keyed tables; each getter throws for an unknown key instead of returning
 * null.
 */
public class Screen
{
    private String name;

    private String background;

    private String backgroundLandscape;

    private NamedInstance model;

    /** Form fields indexed by key. */
    private Hashtable fields;
    
    /** Dynamic labels indexed by key. */
    private Hashtable labels;

    /** Dynamic user data indexed by key. */
    private Hashtable dynamics;

    /** Action buttons indexed by key. */
    private Hashtable buttons;

    private Hashtable errors;

    /** Generic non-form framework elements e.g. headers etc.. */
    private ComponentList components;

    /**
     * Every table and the model are created here, so the getters and the merge steps never meet a
     * null table.
     */
    public Screen(String name, String modelName)
    {
        this.name = name;
        this.background = null;
        this.backgroundLandscape = null;

        /** The model for the data input fields of this screen.*/
        this.model = new NamedInstance(modelName);
        
        /** Form fields indexed by key. */
        this.fields = new Hashtable();

        /** Dynamic labels indexed by key. */
        this.labels = new Hashtable();

        /** Dynamic user data indexed by key. */
        this.dynamics = new Hashtable();

        this.buttons = new Hashtable();

        /** Form field errors indexed by key. */
        this.errors = new Hashtable();

        /** Generic non-field framework elements e.g. headers etc.. */
        this.components = new ComponentList();
    }

    public Screen(String name)
    {
        this(name, null);
    }

    public Screen()
    {
        this(null);
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getBackground()
    {
        return this.background;
    }

    /**
     * Only the first non-null background is kept; later calls are ignored until attachTo replaces
     * it.
     */
    public final void setBackground(String background)
    {
        if (this.background == null)
        {
            this.background = background;
        }
    }

    public final String getBackgroundLandscape()
    {
        return this.backgroundLandscape;
    }

    /**
     * Like setBackground, the landscape background can be set only while it is still null.
     */
    public final void setBackgroundLandscape(String backgroundLandscape)
    {
        if (this.backgroundLandscape == null)
        {
            this.backgroundLandscape = backgroundLandscape;
        }
    }

    public final NamedInstance getModel()
    {
        return model;
    }

    public final void addField(String key, String name, String value)
    {
        fields.put(key, new DescribedInstance(name, value));
    }

    /**
     * Throws IllegalArgumentException for a missing key; addField with the same key replaces the
     * earlier entry.
     */
    public final DescribedInstance getField(String key)
    {
        Object field = fields.get(key);
        if (field == null)
        {
            throw new IllegalArgumentException
              ("Field with key '" + key + "' not managed");
        }
        return (DescribedInstance)field;
    }

    public final void addLabel(String key, String value)
    {
        labels.put(key, new Instance(value));
    }

    public final Instance getLabel(String key)
    {
        Object label = labels.get(key);
        if (label == null)
        {
            throw new IllegalArgumentException
              ("Label with key '" + key + "' not managed");
        }
        return (Instance)label;
    }

    public final void addEmptyDynamic(String key)
    {
        dynamics.put(key, new TextStore());
    }

    public final void addDynamic(String key, TextStyle style)
    {
        dynamics.put(key, new TextStore(style));
    }

    public final TextStore getDynamic(String key)
    {
        Object dynamic = dynamics.get(key);
        if (dynamic == null)
        {
            throw new IllegalArgumentException
              ("Dynamic with key '" + key + "' not managed");
        }
        return (TextStore)dynamic;
    }

    public final void addButton(String key, String label)
    {
        buttons.put(key, new LabelItem(label));
    }

    public final LabelItem getButton(String key)
    {
        Object button = buttons.get(key);
        if (button == null)
        {
            throw new IllegalArgumentException
              ("Button with key '" + key + "' not managed");
        }
        return (LabelItem)button;
    }

    public final void addError(String key, String value)
    {
        errors.put(key, new CaptionItem(value));
    }

    public final CaptionItem getError(String key)
    {
        Object error = errors.get(key);
        if (error == null)
        {
            throw new IllegalArgumentException
              ("Error with key '" + key + "' not managed");
        }
        return (CaptionItem)error;
    }

    public final ComponentList getComponents()
    {
        return components;
    }

    /**
     * Other's non-null backgrounds win over this screen's, and every keyed entry of other
     * replaces any entry with the same key here.
     */
    public final void attachTo(Screen other)
    {
        // override module backgrounds :
        if (other.background != null)
        {
            this.background = other.background;
        }
        if (other.backgroundLandscape != null)
        {
            this.backgroundLandscape = other.backgroundLandscape;
        }

        copyAll(other, true);
    }

    /**
     * Keeps this screen's backgrounds and existing keys, and only fills in what is missing from
     * other.
     */
    public final void applyGeneral(Screen other)
    {
        if (other.background != null && background == null)
        {
            background = other.background;
        }
        if (other.backgroundLandscape != null && backgroundLandscape == null)
        {
            backgroundLandscape = other.backgroundLandscape;
        }

        copyAll(other, false);
    }

    /**
     * Components are not copied; only the five keyed tables take part.
     */
    private void copyAll(Screen other, boolean override)
    {
        copyTable(fields, other.fields, override);
        copyTable(labels, other.labels, override);
        copyTable(dynamics, other.dynamics, override);
        copyTable(buttons, other.buttons, override);
        copyTable(errors, other.errors, override);
    }

    /**
     * Entries are shared between both screens, not copied, so later changes to an entry show in
     * both.
     */
    private static void copyTable(Hashtable a, Hashtable b, boolean override)
    {
        // copy or merge fields form b to a :
        final Enumeration keyItems = b.keys();
        while (keyItems.hasMoreElements())
        {
            final String key = (String)keyItems.nextElement();

            // put key/field when override, or if key not already set :
            if (override || !a.containsKey(key))
            {
                a.put(key, b.get(key));
            }
        }
    }
}
