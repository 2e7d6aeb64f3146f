/*
 * Holds which date an entry uses: today, yesterday or a custom date, with the rule that the custom
 * type needs a date, checked by the constructor and setters.
 */
package com.alreren.spender.activity.main;

import app.util.Preconditions;

import java.util.Date;

public class DateSelection implements Cloneable {

    // Objects
    int type;       // 0 - today, 1 - yesterday, 2 - custom date
    Date date;      // Date for custom date selection only

    // Constructor
    DateSelection(int type, Date date) {
        Preconditions.checkArgument(!(type == 2 && date == null));
        this.type = type;
        this.date = date;
    }

    public DateSelection(DateSelection value) {
        // A null source copies as today with no date; the copy shares the source's Date object.
        this(value != null ? value.getType() : 0, value != null ? value.getDate() : null);
    }

    // Methods
    public Date getDate() {
        return date;
    }

    public void setType(int value) {
        Preconditions.checkArgument(!(value == 2 && date == null));
        type = value;
    }

    public void setTypeAndDate(int type, Date date) {
        Preconditions.checkArgument(!(type == 2 && date == null));
        this.type = type;
        this.date = date;
    }

    public void setDate(Date date) {
        Preconditions.checkArgument(!(type == 2 && date == null));
        this.date = date;
        // Setting a date always makes the selection custom.
        this.type = 2;
    }

    public int getType() {
        return type;
    }
}
