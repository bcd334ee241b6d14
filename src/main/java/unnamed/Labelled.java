/*
 * Declares accessors for an item's label and its hint text.
 */
package unnamed;

public abstract interface Labelled {
    public abstract String getLabel();

    public abstract String getHint();
}
