package app.model;

import app.util.Preconditions;

public class TagGroup {

    public final int id;
    public final String name;
    public final String lowerName;
    public final String description;
    public final String lowerDescription;

    /**
     * The index follows Tag's range. Both texts are lower-cased once here, so they must be
     * non-null before toLowerCase runs.
     */
    public TagGroup(int index, String name, String currencyString, String description) {
        Preconditions.checkArgument(Tag.isValidIndex(index));
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(description);
        this.id = index;
        this.name = name;
        this.description = description;
        this.lowerName = name.toLowerCase();
        this.lowerDescription = description.toLowerCase();
    }

    /**
     * The label carries the group's id and its name as given, not the lower-cased name.
     */
    public Label toLabel() {
        return new Label(id, name);
    }

}
