/*
 * Serializable pairing of an integer index with a text label, both fixed at construction.
 */
package app.model;

import java.io.Serializable;

public class Label implements Serializable {

    public final int index;
    public final String label;

    public Label(int tagIndex, String label) {
        this.index = tagIndex;
        this.label = label;
    }
}
