/*
 * Forwards a click on a tab view to its TabBar by selecting the tab at the position captured when
 * the listener was built.
 */
package app.devicekey;

import android.view.View;

import app.net.http.TabBar;

public final class ClickHandler implements View.OnClickListener {
    public final TabBar owner;
    public final int position;

    public ClickHandler(TabBar tabBar, int position) {
        owner = tabBar;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        owner.selectTab(position);
    }
}
