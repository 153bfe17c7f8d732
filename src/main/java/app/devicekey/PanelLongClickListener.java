/*
 * Long-click listener that consumes every long press and does nothing else.
 */
package app.devicekey;

import android.view.View;

public final class PanelLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
