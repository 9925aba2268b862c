/*
 * Mutable app state: a priority, label, enabled flag, start and end times, a source, an upload
 * limit defaulting to 3, and a queue of Upload objects with one current upload and a pending flag.
 * finish is where these meet. Depending on the upload's built-in flag, it either clears current
 * and marks pending, or drops the upload from the queue. The limit is only stored and returned
 * here; queue additions go through the Vector from getQueue.
 */
package unnamed;

import java.util.Vector;

/**
 * The stored app state and its instances.
 */
public final class DeviceStore
{
    private int priority;

    private String label;

    private boolean enabled;

    private long startTime;

    private long endTime;

    private String source;

    private Upload current;

    private boolean pending;

    private int limit = 3;

    /**
     * Queue of uploads.
     */
    private final Vector queue = new Vector();

    public final int getPriority()
    {
        return priority;
    }

    public final void setPriority(int priority)
    {
        this.priority = priority;
    }

    public final int getLimit()
    {
        return limit;
    }

    public final void setLimit(int limit)
    {
        this.limit = limit;
    }

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(String label)
    {
        this.label = label;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * One method serves both times: true selects endTime and false selects startTime, both of
     * which default to 0.
     */
    public final long getTime(boolean end)
    {
        return end ? endTime : startTime;
    }

    public final void setTime(long time, boolean end)
    {
        if (end)
        {
            this.endTime = time;
        }
        else
        {
            this.startTime = time;
        }
    }

    public final String getSource()
    {
        return source;
    }

    public final void setSource(String source)
    {
        this.source = source;
    }

    public final Vector getQueue()
    {
        return queue;
    }

    /**
     * The built-in instance clears current and sets pending but stays in the queue; any other instance
     * is removed from the queue instead.
     */
    public final void finish(Upload upload)
    {
        // The built-in instance stays queued.
        if (upload.isBuiltIn())
        {
            current = null;
            pending = true;
        }
        else
        {
            // Removes the first element equal to upload; if the upload is not queued, nothing
            // changes and no error is raised. current is left as it is, even if it pointed at this
            // upload.
            queue.removeElement(upload);
        }
    }

    public final Upload getCurrent()
    {
        return current;
    }

    public final void setCurrent(Upload upload)
    {
        this.current = upload;
    }

    public final boolean isPending()
    {
        return pending;
    }

    public final void setPending(boolean pending)
    {
        this.pending = false;
    }
}
