/*
 * Describes one event: ids, type, timestamp, text, a link, a level, an owning app, detail lines,
 * follow-up actions and an image flag. A shared regex is kept for checking link strings, and
 * equality and hash cover all eleven fields.
 */
package app.relay;

import java.util.List;

public final class Event {
    /**
     * Built once when the class loads and shared by all instances.
     */
    public static final kotlin.text.Regex LINK_PATTERN;
    public final String id;
    public final String type;
    public final long ts;
    public final String title;
    public final String detail;
    public final String link;
    public final int level;
    public final String app;
    public final List lines;
    public final List actions;
    public final boolean image;

    static {
        // Anchored at both ends, so the whole string must be one or more allowed characters or
        // percent escapes with exactly two hex digits. For example "a%2Fb" matches, while "a b"
        // fails on the space and "%2G" fails because G is not hex. The empty string fails because
        // of the plus.
        LINK_PATTERN = new kotlin.text.Regex("^(?:[A-Za-z0-9._~!$&'()*+,;=@/?#-]|%[0-9A-Fa-f]{2})+$");
    }

    public Event(String id, String type, long ts, String title, String detail, String link, int level, String app, List lines, List actions, boolean image) {
        // Only link is null-checked; the other references are stored as given, and a null in any
        // of them makes hashCode throw.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(link, "link");
        this.id = id;
        this.type = type;
        this.ts = ts;
        this.title = title;
        this.detail = detail;
        this.link = link;
        this.level = level;
        this.app = app;
        this.lines = lines;
        this.actions = actions;
        this.image = image;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Event)) {
            return false;
        }
        Event event = (Event) obj;
        // Primitive fields ts, level and image use ==; the rest use null-tolerant areEqual, so the
        // lists compare by their own equals.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.id, event.id) && kotlin.jvm.internal.Intrinsics.areEqual(this.type, event.type) && this.ts == event.ts && kotlin.jvm.internal.Intrinsics.areEqual(this.title, event.title) && kotlin.jvm.internal.Intrinsics.areEqual(this.detail, event.detail) && kotlin.jvm.internal.Intrinsics.areEqual(this.link, event.link) && this.level == event.level && kotlin.jvm.internal.Intrinsics.areEqual(this.app, event.app) && kotlin.jvm.internal.Intrinsics.areEqual(this.lines, event.lines) && kotlin.jvm.internal.Intrinsics.areEqual(this.actions, event.actions) && this.image == event.image;
    }

    @Override
    public final int hashCode() {
        // Fields fold in declaration order, id through image, each step multiplying by 31.
        // Long.hashCode mixes both halves of ts, so timestamps that differ only in high bits still
        // hash differently.
        return Boolean.hashCode(this.image) + ((this.actions.hashCode() + ((this.lines.hashCode() + ((Integer.hashCode(this.level) + ((((Long.hashCode(this.ts) + (this.id.hashCode() * 31 + this.type.hashCode()) * 31) * 31 + this.title.hashCode()) * 31 + this.detail.hashCode()) * 31 + this.link.hashCode()) * 31) * 31 + this.app.hashCode()) * 31) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Event(id=").append(this.id).append(", type=").append(this.type).append(", ts=");
        builder.append(this.ts);
        builder.append(", title=");
        builder.append(this.title);
        builder.append(", detail=");
        builder.append(this.detail);
        builder.append(", link=");
        builder.append(this.link);
        builder.append(", level=");
        builder.append(this.level);
        builder.append(", app=");
        builder.append(this.app);
        builder.append(", lines=");
        builder.append(this.lines);
        builder.append(", actions=");
        builder.append(this.actions);
        builder.append(", image=");
        builder.append(this.image);
        builder.append(")");
        return builder.toString();
    }
}
