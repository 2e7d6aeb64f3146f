/*
 * Holds one category row for a chooser list; all fields are final, so an instance never changes
 * after it is created.
 */
package app.model;

/**
 * A category as listed for choosing: id, name and image number.
 */
public class Category {
    final long id;
    final String name;
    final int imageId;

    public Category(long id, String name, int imageId) {
        this.id = id;
        this.name = name;
        this.imageId = imageId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImageId() {
        return imageId;
    }
}
