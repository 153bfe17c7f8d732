/*
 * One row of status data as a value: an id, a title, a Severity and a detail text, compared field
 * by field and printed as StatusItem(...).
 */
package app.relay;

import java.util.Objects;

/// One line of the status screen: a title, a dot and a detail line.
public final class StatusItem {
    public final String id;
    public final String title;
    public final String detail;
    public final Severity state;

    /**
     * Takes state before detail, the reverse of the field order, so positional callers must pass
     * the Severity third.
     */
    public StatusItem(String id, String title, Severity state, String detail) {
        this.id = id;
        this.title = title;
        this.state = state;
        this.detail = detail;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusItem)) {
            return false;
        }
        StatusItem other = (StatusItem) o;
        if (!Objects.equals(id, other.id)) {
            return false;
        }
        if (!Objects.equals(title, other.title)) {
            return false;
        }
        if (state != other.state) {
            return false;
        }
        if (!Objects.equals(detail, other.detail)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = id.hashCode() * 31;
        result = (result + title.hashCode()) * 31;
        // An enum's hashCode comes from Object identity, so this hash can differ from one run to
        // the next; keep it in memory only.
        result = (state.hashCode() + result) * 31;
        return detail.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "StatusItem(id=" + id + ", title=" + title + ", state=" + state + ", detail=" + detail + ")";
    }
}
