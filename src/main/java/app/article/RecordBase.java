package app.article;

/**
 * Base of the small value types (records): each one defines equality, hash and text from all of
 * its fields.
 */
public abstract class RecordBase {

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
