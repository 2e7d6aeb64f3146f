package app.model;

import app.util.Preconditions;
import com.alreren.spender.utils.InputValidator;

import java.util.Date;

/**
 * Each tracked field has a saved* copy. A setter sets that field's bit while the value differs
 * from the saved copy and clears it when the value matches again.
 */
public class Schedule {

    long id;
    int kind;
    float weight;
    int level;
    float minutes;
    int shift;
    long start;
    long end;
    float rate;
    String note;
    int priority;
    long duration;
    Date date;
    int count;
    long savedStart;
    long savedEnd;
    long savedDuration;
    float savedRate;
    float savedWeight;
    int savedLevel;
    float savedMinutes;
    int savedShift;
    String savedNote;
    int savedPriority;
    int savedCount;
    Date savedDate;
    int dirtyFlags = 0;

    /**
     * Each bit is distinct. For example, setRate(2f) with savedRate 1f makes dirtyFlags contain
     * 64, and setRate(1f) then clears it.
     */
    private static final int CHANGE_START = 1 << 3;
    private static final int CHANGE_END = 1 << 2;
    private static final int CHANGE_RATE = 1 << 6;
    private static final int CHANGE_WEIGHT = 1 << 9;
    private static final int CHANGE_LEVEL = 1 << 10;
    private static final int CHANGE_MINUTES = 1 << 11;
    private static final int CHANGE_SHIFT = 1 << 12;
    private static final int CHANGE_NOTE = 1 << 13;
    private static final int CHANGE_PRIORITY = 1 << 14;
    private static final int CHANGE_DATE = 1 << 7;

    /**
     * Id and kind have no saved copy and are not tracked. Every tracked field starts equal to its
     * saved copy, so dirtyFlags starts at 0.
     */
    public Schedule(long id, int category, long start, long end, long duration, float rate, Date date, int count, float weight, int level, float minutes, int shift, String note, int priority) {
        this.id = id;
        this.kind = category;
        this.start = start;
        this.savedStart = start;
        this.end = end;
        this.savedEnd = end;
        this.duration = duration;
        this.savedDuration = duration;
        this.rate = rate;
        this.savedRate = rate;
        this.date = date;
        this.savedDate = date;
        this.count = count;
        this.savedCount = count;
        this.weight = weight;
        this.savedWeight = weight;
        this.level = level;
        this.savedLevel = level;
        this.minutes = minutes;
        this.savedMinutes = minutes;
        this.shift = shift;
        this.savedShift = shift;
        this.note = note;
        this.savedNote = note;
        this.savedPriority = priority;
        this.priority = priority;
    }

    public float getWeight() {
        return weight;
    }

    /**
     * Floats are compared with !=. A NaN never equals itself, so setting NaN always writes the
     * value and sets the bit.
     */
    public void setWeight(float weight) {
        if (weight != this.weight) {
            this.weight = weight;
            this.dirtyFlags = this.weight != savedWeight
                    ? dirtyFlags | CHANGE_WEIGHT
                    : dirtyFlags & ~CHANGE_WEIGHT;
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        if (level != this.level) {
            this.level = level;
            this.dirtyFlags = this.level != savedLevel
                    ? dirtyFlags | CHANGE_LEVEL
                    : dirtyFlags & ~CHANGE_LEVEL;
        }
    }

    public float getMinutes() {
        return minutes;
    }

    public void setMinutes(float minutes) {
        if (minutes != this.minutes) {
            this.minutes = minutes;
            this.dirtyFlags = this.minutes != savedMinutes
                    ? dirtyFlags | CHANGE_MINUTES
                    : dirtyFlags & ~CHANGE_MINUTES;
        }
    }

    public int getShift() {
        return shift;
    }

    public void setShift(int shift) {
        if (shift != this.shift) {
            this.shift = shift;
            this.dirtyFlags = this.shift != savedShift
                    ? dirtyFlags | CHANGE_SHIFT
                    : dirtyFlags & ~CHANGE_SHIFT;
        }
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        if (start != this.start) {
            this.start = start;
            this.dirtyFlags = this.start != savedStart
                    ? dirtyFlags | CHANGE_START
                    : dirtyFlags & ~CHANGE_START;
        }
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        if (end != this.end) {
            this.end = end;
            this.dirtyFlags = this.end != savedEnd
                    ? dirtyFlags | CHANGE_END
                    : dirtyFlags & ~CHANGE_END;
        }
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        if (rate != this.rate) {
            this.rate = rate;
            this.dirtyFlags = this.rate != savedRate
                    ? dirtyFlags | CHANGE_RATE
                    : dirtyFlags & ~CHANGE_RATE;
        }
    }

    /**
     * A null date is rejected before equals is called. Date.equals compares millisecond times.
     */
    public void setDate(Date date) {
        Preconditions.checkNotNull(date);
        if (!date.equals(this.date)) {
            this.date = date;
            dirtyFlags = !this.date.equals(savedDate)
                    ? dirtyFlags | CHANGE_DATE
                    : dirtyFlags & ~CHANGE_DATE;
        }
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public int getCount() {
        return count;
    }

    /**
     * Throws if the date is null. Only the constructor or restoreBaseline can leave it null.
     */
    public Date getDate() {
        Preconditions.checkNotNull(date);
        return date;
    }

    /**
     * Notes are compared through InputValidator.areEqual, both against the current note and
     * against savedNote.
     */
    public void setNote(String note) {
        if (!InputValidator.areEqual(note, this.note)) {
            this.note = note;
            dirtyFlags = !InputValidator.areEqual(this.note, savedNote)
                    ? dirtyFlags | CHANGE_NOTE
                    : dirtyFlags & ~CHANGE_NOTE;
        }
    }

    public long getId() {
        return id;
    }

    public float getSavedMinutes() {
        return savedMinutes;
    }

    public long getSavedEnd() {
        return savedEnd;
    }

    public float getSavedRate() {
        return savedRate;
    }

    /**
     * Throws if the saved date is null.
     */
    public Date getSavedDate() {
        Preconditions.checkNotNull(savedDate);
        return savedDate;
    }

    public String getNote() {
        return note;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        if (priority != this.priority) {
            this.priority = priority;
            dirtyFlags = this.priority != savedPriority
                    ? dirtyFlags | CHANGE_PRIORITY
                    : dirtyFlags & ~CHANGE_PRIORITY;
        }
    }

    public long getDuration() {
        return duration;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Makes the current values the new saved copies and clears all bits, so a following
     * restoreBaseline has nothing to undo.
     */
    public void resetBaseline() {
        dirtyFlags = 0;
        savedStart = start;
        savedEnd = end;
        savedDuration = duration;
        savedRate = rate;
        savedNote = note;
        savedDate = date;
        savedPriority = priority;
        savedCount = count;
        savedWeight = weight;
        savedLevel = level;
        savedMinutes = minutes;
        savedShift = shift;
    }

    /**
     * Reverts only when at least one bit is set. A field changed without its setter leaves no bit,
     * and that change is kept.
     */
    public void restoreBaseline() {
        if (dirtyFlags != 0) {
            start = savedStart;
            end = savedEnd;
            duration = savedDuration;
            rate = savedRate;
            note = savedNote;
            date = savedDate;
            priority = savedPriority;
            count = savedCount;
            weight = savedWeight;
            level = savedLevel;
            minutes = savedMinutes;
            shift = savedShift;
        }
        // The bits are cleared in both cases.
        dirtyFlags = 0;
    }
}
