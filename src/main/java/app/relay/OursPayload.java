/*
 * The PairOutcome that carries a decoded PairingPayload. Equality, hash and the Ours(...) text
 * form all defer to that payload, so two outcomes match exactly when their payloads do, including
 * the payload's own product check.
 */
package app.relay;

import common.PairOutcome;
import java.util.Objects;

public final class OursPayload extends PairOutcome {
    public final PairingPayload payload;

    public OursPayload(PairingPayload payload) {
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OursPayload)) {
            return false;
        }
        OursPayload other = (OursPayload) o;
        if (!Objects.equals(payload, other.payload)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return payload.hashCode();
    }

    @Override
    public final String toString() {
        return "Ours(payload=" + payload + ")";
    }
}
