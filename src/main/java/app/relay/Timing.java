/*
 * Holds no state: every instance equals every other and shares one fixed hash.
 */
package app.relay;

public final class Timing {
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Timing;
    }

    @Override
    public final int hashCode() {
        // Folds 250, 500, 750, 250, 400 in the same order as toString, giving the constant
        // 246504650 (250·31+500=8250, ·31+750=256500, ·31+250=7951750, ·31+400).
        return Long.hashCode(400L) + ((Long.hashCode(250L) + ((Long.hashCode(750L) + ((Long.hashCode(500L) + (Long.hashCode(250L) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Timing(nameAt=250, wanAt=500, lastAt=750, directGap=250, window=400)";
    }
}
