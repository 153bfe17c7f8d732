/*
 * Holds one list of items in a final field.
 */
package app.actions;

import java.util.ArrayList;

public final class ItemList {
    public final ArrayList items;

    public ItemList(ArrayList items) {
        this.items = items;
    }
}
