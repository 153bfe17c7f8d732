/*
 * Pairs a display title with a link, and compares by both values.
 */
package app.relay;

public final class EventAction {
    public final String title;
    public final String link;

    public EventAction(String title, String link) {
        // Throws at construction if link is null; title is not checked.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(link, "link");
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
        return kotlin.jvm.internal.Intrinsics.areEqual(this.title, eventAction.title) && kotlin.jvm.internal.Intrinsics.areEqual(this.link, eventAction.link);
    }

    @Override
    public final int hashCode() {
        // Title is folded first (times 31), then link, so swapping the two values gives a
        // different hash.
        return this.link.hashCode() + (this.title.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "EventAction(title=" + this.title + ", link=" + this.link + ")";
    }
}
