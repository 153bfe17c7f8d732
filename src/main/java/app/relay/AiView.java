/*
 * Holds a tools list and a folders list, and two instances are equal when both lists are equal
 * element by element. The constructor stores the caller's lists as given, so later changes to
 * those lists show up here and in the hash.
 */
package app.relay;

import java.util.ArrayList;

public final class AiView {
    public final ArrayList tools;
    public final ArrayList folders;

    public AiView(ArrayList tools, ArrayList folders) {
        this.tools = tools;
        this.folders = folders;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiView)) {
            return false;
        }
        AiView aiView = (AiView) obj;
        // Both fields are dereferenced directly, so a null list throws NullPointerException here
        // and in hashCode.
        return this.tools.equals(aiView.tools) && this.folders.equals(aiView.folders);
    }

    @Override
    public final int hashCode() {
        return this.folders.hashCode() + (this.tools.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "AiView(tools=" + this.tools + ", folders=" + this.folders + ")";
    }
}
