/*
 * Comparator whose kind picks the ordering. Kind 0 ranks StatusItem values by state ordinal, and
 * any other kind ranks TermSession values by whether they are running.
 */
package app.relay;

import app.collections.HttpUtils;
import java.util.Comparator;

public final class RankComparator implements Comparator {
    /**
     * Fixed at construction. The casts in compare assume every element matches the chosen kind.
     */
    public final int kind;

    public RankComparator(int kind) {
        this.kind = kind;
    }

    public int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                // Ordinal 2 sorts first, then 1, then everything else.
                int secondRank = 2;
                int firstOrdinal = ((StatusItem) a).state.ordinal();
                // Maps ordinal 2 to rank 0, ordinal 1 to rank 1 and anything else to rank 2. For
                // example, ordinals 0 and 2 give ranks 2 and 0.
                Integer firstRank = Integer.valueOf((firstOrdinal != 1) ? (firstOrdinal != 2) ? 2 : 0 : 1);
                int secondOrdinal = ((StatusItem) b).state.ordinal();
                if (secondOrdinal == 1) {
                    secondRank = 1;
                } else if (secondOrdinal == 2) {
                    secondRank = 0;
                }
                return HttpUtils.compareNullable(firstRank, Integer.valueOf(secondRank));
            default:
                // Running sessions sort first.
                return HttpUtils.compareNullable(Integer.valueOf(((TermSession) a).running ? 0 : 1), Integer.valueOf(((TermSession) b).running ? 0 : 1));
        }
    }
}
