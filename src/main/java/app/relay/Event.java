package app.relay;

import java.util.List;

public final class Event {
    public static final m4.e_2 LINK_PATTERN;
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
        // Matches one or more characters from a fixed URL character set or %XX escapes. "a%20b"
        // matches, while "a b" and "%2" fail.
        LINK_PATTERN = new m4.e_2("^(?:[A-Za-z0-9._~!$&'()*+,;=@/?#-]|%[0-9A-Fa-f]{2})+$");
    }

    /**
     * Arguments follow the field order. title, detail, link and app are all strings, so a call
     * that swaps two of them still compiles.
     */
    public Event(String id, String type, long ts, String title, String detail, String link, int level, String app, List lines, List actions, boolean image) {
        i4.h_2.e(link, "link");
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
        // ts and level are compared by value. lines and actions use list equality, so element
        // order matters.
        return i4.h_2.a(this.id, event.id) && i4.h_2.a(this.type, event.type) && this.ts == event.ts && i4.h_2.a(this.title, event.title) && i4.h_2.a(this.detail, event.detail) && i4.h_2.a(this.link, event.link) && this.level == event.level && i4.h_2.a(this.app, event.app) && i4.h_2.a(this.lines, event.lines) && i4.h_2.a(this.actions, event.actions) && this.image == event.image;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the upper 32 bits into the lower ones, so a ts of 4294967296 hashes
        // the same as a ts of 1.
        return Boolean.hashCode(this.image) + ((this.actions.hashCode() + ((this.lines.hashCode() + a0.a_2.a((Integer.hashCode(this.level) + a0.a_2.a(a0.a_2.a(a0.a_2.a((Long.hashCode(this.ts) + a0.a_2.a(this.id.hashCode() * 31, this.type, 31)) * 31, this.title, 31), this.detail, 31), this.link, 31)) * 31, this.app, 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = a0.a_2.h("Event(id=", this.id, ", type=", this.type, ", ts=");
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
