package app.article;

/**
 * Named entry with a fixed creation time and enabled flag; the path and update time can change.
 */
public class Record
{
    private final String name;
    private final long createdAt;
    private final boolean enabled;
    private long updatedAt;
    private String path;

    public Record(String name, String path, long updatedAt, long createdAt, boolean enabled)
    {
        this.name = name;
        this.path = path;
        this.updatedAt = updatedAt;
        this.createdAt = createdAt;
        this.enabled = enabled;
    }

    public String getPath()
    {
        return this.path;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * The label is the name; the path is never shown here.
     */
    public String getLabel()
    {
        return this.name;
    }

    public long getCreatedAt()
    {
        return this.createdAt;
    }

    public long getUpdatedAt()
    {
        return this.updatedAt;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public boolean isSynced()
    {
        // An update time of exactly 1 is used as a marker, so real timestamps never count as
        // synced.
        return this.updatedAt == 1;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setUpdatedAt(long updatedAt)
    {
        this.updatedAt = updatedAt;
    }
}
