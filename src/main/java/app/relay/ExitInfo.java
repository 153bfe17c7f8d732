/*
 * Records how a terminal process ended, as a TerminalEvent: an exit code that may be absent, a
 * signal name and a lost flag, compared field by field for equality.
 */
package app.relay;

import app.collections.TerminalEvent;
import java.util.Objects;

public final class ExitInfo extends TerminalEvent {
    /**
     * May be null; equals and hashCode both accept that, and hashCode hashes null as 0.
     */
    public final Integer code;
    public final String signal;
    public final boolean lost;

    public ExitInfo(Integer code, String signal, boolean lost) {
        this.code = code;
        this.signal = signal;
        this.lost = lost;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExitInfo)) {
            return false;
        }
        ExitInfo other = (ExitInfo) o;
        if (!Objects.equals(code, other.code)) {
            return false;
        }
        if (!Objects.equals(signal, other.signal)) {
            return false;
        }
        return lost == other.lost;
    }

    @Override
    public final int hashCode() {
        Integer code = this.code;
        // Example: code 1, signal A (hash 65) and lost false give (31 + 65) * 31 = 2976, plus 1237
        // for false, which makes 4213.
        int result = (code == null ? 0 : code.hashCode()) * 31;
        result = (result + signal.hashCode()) * 31;
        return Boolean.hashCode(lost) + result;
    }

    @Override
    public final String toString() {
        return "Exit(code=" + code + ", signal=" + signal + ", lost=" + lost + ")";
    }
}
