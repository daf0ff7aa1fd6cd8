package net.zennedor.app.scarlettmusician;

/**
 * Base for items held in SetListDialog. Names there must be non-null and are checked for
 * uniqueness.
 */
public abstract class NamedItem implements Cloneable {
    public abstract String getName();
    public abstract void setName(String name);

    /**
     * A shallow copy, so that each save in SetListDialog adds an entry of its own.
     */
    public NamedItem copy() {
        try {
            return (NamedItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
