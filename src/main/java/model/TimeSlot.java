/*
 * Holds a slot id with its start and end; the constructor stores the Calendar objects it is given,
 * so a caller's later changes to them show through the getters.
 */
package model;

import java.util.Calendar;

/**
 * A meeting slot the server offers.
 */
public class TimeSlot {
    private final int id;
    private final Calendar start;
    private final Calendar end;

    public TimeSlot(int id, Calendar start, Calendar end) {
        this.id = id;
        this.start = start;
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }
}
