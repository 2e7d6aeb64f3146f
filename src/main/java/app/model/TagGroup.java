/*
 * Group record built from an index that must pass Tag.isValidIndex (1 to 153), a non-null code and
 * a non-null description. The constructor computes lower-cased copies of the code and description
 * once, and toLabel turns the group into a Label.
 */
package app.model;

import app.util.Preconditions;

public class TagGroup {

    public final int id;
    public final String code;
    public final String lowerCode;
    public final String description;
    public final String lowerDescription;

    public TagGroup(int index, String code, String symbol, String description) {
        Preconditions.checkArgument(Tag.isValidIndex(index));
        Preconditions.checkNotNull(code);
        Preconditions.checkNotNull(description);
        this.id = index;
        this.code = code;
        this.description = description;
        // String.toLowerCase() with no argument uses the default locale, so the lower-cased copies
        // can vary with the device's locale.
        this.lowerCode = code.toLowerCase();
        this.lowerDescription = description.toLowerCase();
    }

    /**
     * The label carries the group's id and its code as given, not the lower-cased code.
     */
    public Label toLabel() {
        return new Label(id, code);
    }

}
