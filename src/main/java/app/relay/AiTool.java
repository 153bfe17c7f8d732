/*
 * Immutable description of a tool by id, title, installed flag and version, with value equality,
 * hashing and a readable toString.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class AiTool {
    public final boolean installed;
    public final String title;
    public final String version;
    public final String id;

    public AiTool(String id, String title, boolean installed, String version) {
        super();
        this.id = id;
        this.title = title;
        this.installed = installed;
        this.version = version;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiTool)) {
            return false;
        }
        AiTool aiTool = (AiTool) obj;
        // All four fields must match; areEqual lets null strings compare equal to each other.
        return Intrinsics.areEqual(this.id, aiTool.id) && Intrinsics.areEqual(this.title, aiTool.title) && this.installed == aiTool.installed && Intrinsics.areEqual(this.version, aiTool.version);
    }

    public final int hashCode() {
        // Each string field is hashed directly, so id, title and version must be non-null when
        // hashing, unlike in equals.
        return (((((this.id.hashCode() * 31) + this.title.hashCode()) * 31) + Boolean.hashCode(this.installed)) * 31) + this.version.hashCode();
    }

    public final String toString() {
        // Builds text such as AiTool(id=x, title=y, installed=true, version=z).
        StringBuilder sb = new StringBuilder("AiTool(id=");
        sb.append(this.id);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", installed=");
        sb.append(this.installed);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(")");
        return sb.toString();
    }
}
