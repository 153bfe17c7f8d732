package app.relay;

public final class EventAction {
    public final String title;
    public final String link;

    public EventAction(String title, String link) {
        i4.h_2.e(link, "link");
        this.title = title;
        this.link = link;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EventAction)) {
            return false;
        }
        EventAction eventAction = (EventAction) obj;
        return i4.h_2.a(this.title, eventAction.title) && i4.h_2.a(this.link, eventAction.link);
    }

    @Override
    public final int hashCode() {
        // Title "a" (97) and link "b" (98) hash to 97 × 31 + 98 = 3105. title must be non-null
        // here.
        return this.link.hashCode() + (this.title.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "EventAction(title=" + this.title + ", link=" + this.link + ")";
    }
}
