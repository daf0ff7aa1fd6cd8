package net.zennedor.app.scarlettmusician;

/**
 * Base for items held in SetListDialog. Names there must be non-null and are checked for
 * uniqueness.
 */
public abstract class NamedItem {
    public abstract String getName();
    public abstract void setName(String name);
}
