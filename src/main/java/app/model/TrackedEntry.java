package app.model;

import com.alreren.spender.utils.InputValidator;

/**
 * A category. Keeps saved copies of name, image, budget and sequence. Each setter sets a change bit
 * while its value differs from the saved copy.
 */
public class TrackedEntry {

    float budget = 0f;
    final long id;
    final int itemType;
    String name;
    int image;
    float savedBudget = 0f;
    String savedName;
    int savedImage;
    int dirtyFlags = 0;
    int sequence;
    int savedSequence;

    private static final int CHANGE_BUDGET = 1 << 5;
    private static final int CHANGE_NAME = 1 << 3;
    private static final int CHANGE_IMAGE = 1 << 4;
    private static final int CHANGE_SEQUENCE = 1 << 6;

    /**
     * A new entry starts with id 0 and budget 0. Current and saved values match, so no change bits
     * are set.
     */
    public TrackedEntry(int itemType, String name, int image, int sequence) {
        this.id = 0;
        this.itemType = itemType;
        this.name = name;
        this.savedName = name;
        this.image = image;
        this.savedImage = image;
        this.budget = 0f;
        this.savedBudget = 0f;
        this.sequence = sequence;
        this.savedSequence = sequence;
    }

    public TrackedEntry(long id, int itemType, String name, int image, float budget, int sequence) {
        this.id = id;
        this.itemType = itemType;
        this.name = name;
        this.savedName = name;
        this.image = image;
        this.savedImage = image;
        this.budget = budget;
        this.savedBudget = budget;
        this.sequence = sequence;
        this.savedSequence = sequence;
    }

    public float getBudget() {
        return budget;
    }

    /**
     * The bit tracks difference from the saved copy, not whether a set happened. Setting the
     * saved budget back clears CHANGE_BUDGET.
     */
    public void setBudget(float budget) {
        if (budget != this.budget) {
            this.budget = budget;
            dirtyFlags = budget != savedBudget
                    ? dirtyFlags | CHANGE_BUDGET
                    : dirtyFlags & ~CHANGE_BUDGET;
        }
    }

    public void setImage(int image) {
        if (image != this.image) {
            this.image = image;
            dirtyFlags = this.image != savedImage
                    ? dirtyFlags | CHANGE_IMAGE
                    : dirtyFlags & ~CHANGE_IMAGE;
        }
    }

    /**
     * Names are compared through InputValidator.areEqual rather than ==, both against the current
     * name and against the saved one.
     */
    public void setName(String name) {
        if (!InputValidator.areEqual(name, this.name)) {
            this.name = name;
            dirtyFlags = !InputValidator.areEqual(this.name, savedName)
                    ? dirtyFlags | CHANGE_NAME
                    : dirtyFlags & ~CHANGE_NAME;
        }
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public void setSequence(int sequence) {
        if (sequence != this.sequence) {
            this.sequence = sequence;
            dirtyFlags = sequence != savedSequence
                    ? dirtyFlags | CHANGE_SEQUENCE
                    : dirtyFlags & ~CHANGE_SEQUENCE;
        }
    }

    public long getId() {
        return id;
    }

    public int getImage() {
        return image;
    }

    public int getItemType() {
        return itemType;
    }

    public String getName() {
        return name;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Clears every change bit and makes the current sequence the new saved one. The other saved
     * copies keep their values.
     */
    public void resetBaseline() {
        dirtyFlags = 0;
        savedSequence = sequence;
    }

    public void restoreBaseline() {
        // a changed sequence is set back to its saved value
        if ((dirtyFlags & CHANGE_SEQUENCE) != 0) {
            sequence = savedSequence;
        }
        dirtyFlags = 0;
    }
}
