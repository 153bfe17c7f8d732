/*
 * One page of events plus a cursor string and a list of signed texts, with equality over all
 * three.
 */
package app.relay;

import java.util.ArrayList;

public final class EventsPage {
    /**
     * Element types are declared, so the lists only hold Event here and SignedText below.
     */
    public final ArrayList<Event> events;
    public final String cursor;
    public final ArrayList<SignedText> lists;

    public EventsPage(ArrayList<Event> events, String cursor, ArrayList<SignedText> lists) {
        this.events = events;
        this.cursor = cursor;
        this.lists = lists;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EventsPage)) {
            return false;
        }
        EventsPage eventsPage = (EventsPage) obj;
        // Uses plain equals on each field, so a null cursor or null list in this object throws
        // NullPointerException.
        return this.events.equals(eventsPage.events) && this.cursor.equals(eventsPage.cursor) && this.lists.equals(eventsPage.lists);
    }

    @Override
    public final int hashCode() {
        // Combines events, then cursor, then lists with the multiplier 31.
        return this.lists.hashCode() + (this.events.hashCode() * 31 + this.cursor.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "EventsPage(events=" + this.events + ", cursor=" + this.cursor + ", lists=" + this.lists + ")";
    }
}
