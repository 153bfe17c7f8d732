/*
 * Describes one conversation by id, title, prompt, last-updated text and turn count. It is a value
 * type: equality and hash cover all five fields.
 */
package app.relay;

public final class Conversation {
    public final String id;
    public final String title;
    public final String prompt;
    public final String updated;
    public final int turns;

    /**
     * Takes turns first, unlike the field order, so positional callers must pass the int before
     * the four strings.
     */
    public Conversation(int turns, String id, String title, String prompt, String updated) {
        this.id = id;
        this.title = title;
        this.prompt = prompt;
        this.updated = updated;
        this.turns = turns;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Conversation)) {
            return false;
        }
        Conversation conversation = (Conversation) obj;
        // Intrinsics.areEqual treats two nulls as equal, so equals tolerates null strings; turns
        // is compared as a plain int.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.id, conversation.id) && kotlin.jvm.internal.Intrinsics.areEqual(this.title, conversation.title) && kotlin.jvm.internal.Intrinsics.areEqual(this.prompt, conversation.prompt) && kotlin.jvm.internal.Intrinsics.areEqual(this.updated, conversation.updated) && this.turns == conversation.turns;
    }

    @Override
    public final int hashCode() {
        // Unlike equals, this dereferences all four strings, so they must be non-null before the
        // object is hashed or put in a hash-based collection. Fields combine in order id, title,
        // prompt, updated, then turns.
        return Integer.hashCode(this.turns) + (((this.id.hashCode() * 31 + this.title.hashCode()) * 31 + this.prompt.hashCode()) * 31 + this.updated.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Conversation(id=").append(this.id).append(", title=").append(this.title).append(", prompt=");
        builder.append(this.prompt);
        builder.append(", updated=");
        builder.append(this.updated);
        builder.append(", turns=");
        builder.append(this.turns);
        builder.append(")");
        return builder.toString();
    }
}
