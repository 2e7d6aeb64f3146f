package app.model;

import app.util.Preconditions;

import java.io.Serializable;
import java.util.Date;

/**
 * The index must pass isValidIndex. The name, short name and date must be non-null, and the
 * description is not checked.
 */
public class Tag implements Serializable {

    public final int index;
    public final String name;
    public final String description;
    public final String shortName;

    public Tag(int index, String name, String description, String shortName, float acc, Date date) {
        Preconditions.checkArgument(Tag.isValidIndex(index));
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(shortName);
        Preconditions.checkNotNull(date);
        this.index = index;
        this.name = name;
        this.description = description;
        this.shortName = shortName;
        this.name.toLowerCase();
        this.shortName.toLowerCase();
    }

    /**
     * Accepts 1 to 153 inclusive. TagGroup uses the same range.
     */
    public static boolean isValidIndex(int tagId) {
        return tagId >= 1 && tagId <= 153;
    }
}
