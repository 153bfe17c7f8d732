/*
 * Records one probe step: the candidate, a total count and an optional outcome. Equality and hash
 * cover all three.
 */
package app.relay;

public final class Step {
    public final Candidate cand;
    public final int total;
    public final ProbeOutcome outcome;

    public Step(Candidate cand, int total, ProbeOutcome outcome) {
        this.cand = cand;
        this.total = total;
        this.outcome = outcome;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Step)) {
            return false;
        }
        Step step = (Step) obj;
        // Outcome is compared by reference with ==, not by equals.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.cand, step.cand) && this.total == step.total && this.outcome == step.outcome;
    }

    @Override
    public final int hashCode() {
        // cand is dereferenced here, so it must be non-null, while outcome may be null.
        int result = (Integer.hashCode(this.total) + (this.cand.hashCode() * 31)) * 31;
        ProbeOutcome probeOutcome = this.outcome;
        // A null outcome adds 0, so such steps hash the same as the cand and total terms alone.
        return result + (probeOutcome == null ? 0 : probeOutcome.hashCode());
    }

    @Override
    public final String toString() {
        return "Step(cand=" + this.cand + ", total=" + this.total + ", outcome=" + this.outcome + ")";
    }
}
