package app.relay;

public final class Conversation {
    public final String id;
    public final String title;
    public final String prompt;
    public final String updated;
    public final int turns;

    /**
     * turns comes first here although it is the last field. The four strings follow in field
     * order, so swapping two of them still compiles.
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
        return i4.h_2.a(this.id, conversation.id) && i4.h_2.a(this.title, conversation.title) && i4.h_2.a(this.prompt, conversation.prompt) && i4.h_2.a(this.updated, conversation.updated) && this.turns == conversation.turns;
    }

    @Override
    public final int hashCode() {
        // turns is added without a multiplier, so two conversations that differ by one turn hash
        // one apart. The id must be non-null.
        return Integer.hashCode(this.turns) + a0.a_2.a(a0.a_2.a(a0.a_2.a(this.id.hashCode() * 31, this.title, 31), this.prompt, 31), this.updated, 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = a0.a_2.h("Conversation(id=", this.id, ", title=", this.title, ", prompt=");
        builder.append(this.prompt);
        builder.append(", updated=");
        builder.append(this.updated);
        builder.append(", turns=");
        builder.append(this.turns);
        builder.append(")");
        return builder.toString();
    }
}
