package app.relay;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;
    public final Object delegate;

    /**
     * With kind 0 the delegate must be a String. Any other kind needs a RankComparator delegate
     * and TermSession elements, or the casts throw ClassCastException.
     */
    public SortComparator(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Entries not equal to the selected string sort after it.
                String firstEntry = (String) first;
                String selected = (String) this.delegate;
                return kotlin.comparisons.ComparisonsKt.compareValues(!kotlin.jvm.internal.Intrinsics.areEqual(firstEntry, selected) ? 1 : 0, !kotlin.jvm.internal.Intrinsics.areEqual((String) second, selected) ? 1 : 0);
            default:
                int primary = ((RankComparator) this.delegate).compare(first, second);
                if (primary != 0) {
                    return primary;
                }
                // Ties fall back to started, with the arguments swapped so that second is passed
                // before first.
                return kotlin.comparisons.ComparisonsKt.compareValues(((TermSession) second).started, ((TermSession) first).started);
        }
    }
}
