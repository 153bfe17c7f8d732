package app.relay;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;
    public final Object delegate;

    /**
     * With kind 0 the delegate must be a String. Any other kind needs a SortComparator2 delegate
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
                String str = (String) first;
                String selected = (String) this.delegate;
                return e5.d_2.c(!i4.h_2.a(str, selected) ? 1 : 0, !i4.h_2.a((String) second, selected) ? 1 : 0);
            default:
                int compare = ((SortComparator2) this.delegate).compare(first, second);
                if (compare != 0) {
                    return compare;
                }
                // Ties fall back to started, with the arguments swapped so that second is passed
                // before first.
                return e5.d_2.c(((TermSession) second).started, ((TermSession) first).started);
        }
    }
}
