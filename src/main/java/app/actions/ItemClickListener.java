package app.actions;

import android.content.DialogInterface;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * Dialog item listener. It passes the chosen entry's value to the callback, then reloads the owner
 * screen with its current server id.
 */
public final class ItemClickListener implements DialogInterface.OnClickListener {
    public final Function1 callback;
    public final ArrayList items;
    public final TerminalScreen owner;

    public ItemClickListener(Function1 callback, ArrayList items, TerminalScreen owner) {
        this.callback = callback;
        this.items = items;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog index matches the position in items, because showPicker builds the labels in
        // the same order.
        this.callback.invoke(((Pair) this.items.get(which)).getFirst());
        BucketScreen screen = this.owner;
        screen.load(screen.serverId);
    }
}
