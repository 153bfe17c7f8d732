/*
 * Pairs a role string with a CSRF token as one value, equal when both strings match and hashed as
 * the role hash times 31 plus the token hash.
 */
package app.relay;

import java.util.Objects;

/// Who this paired browser is: its role and its CSRF token.
public final class Identity {
    public final String role;
    public final String csrf;

    public Identity(String role, String csrf) {
        this.role = role;
        this.csrf = csrf;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Identity)) {
            return false;
        }
        Identity other = (Identity) o;
        if (!Objects.equals(role, other.role)) {
            return false;
        }
        if (!Objects.equals(csrf, other.csrf)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = role.hashCode() * 31;
        return csrf.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Printed under the label Me rather than the class name, with the token text in full, so a
        // logged Identity includes the token.
        return "Me(role=" + role + ", csrf=" + csrf + ")";
    }
}
