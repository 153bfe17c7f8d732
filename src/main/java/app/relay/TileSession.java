package app.relay;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * Immutable record of a session cookie name and value, its path, an expiry number and an extra
 * list, with equality and hashing over all five fields.
 */
public final class TileSession {
    /**
     * Raw ArrayList, so the element type goes unchecked; equality compares elements in order.
     */
    public final ArrayList extra;
    public final long expires;
    public final String path;
    public final String value;
    public final String cookie;

    /**
     * Keeps the passed list itself, so later changes to it show through extra and alter equality
     * and hash.
     */
    public TileSession(String cookie, String value, String path, long expires, ArrayList extra) {
        super();
        this.cookie = cookie;
        this.value = value;
        this.path = path;
        this.expires = expires;
        this.extra = extra;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileSession)) {
            return false;
        }
        TileSession tileSession = (TileSession) obj;
        // cookie, value and extra are dereferenced, so they must be non-null; path goes through
        // areEqual here but is dereferenced in hashCode.
        return this.cookie.equals(tileSession.cookie) && this.value.equals(tileSession.value) && Intrinsics.areEqual(this.path, tileSession.path) && this.expires == tileSession.expires && this.extra.equals(tileSession.extra);
    }

    public final int hashCode() {
        return (((((((this.cookie.hashCode() * 31) + this.value.hashCode()) * 31) + this.path.hashCode()) * 31) + Long.hashCode(this.expires)) * 31) + this.extra.hashCode();
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("TileSession(cookie=");
        sb.append(this.cookie);
        sb.append(", value=");
        sb.append(this.value);
        sb.append(", path=");
        sb.append(this.path);
        sb.append(", expires=");
        sb.append(this.expires);
        sb.append(", extra=");
        sb.append(this.extra);
        sb.append(")");
        return sb.toString();
    }
}
