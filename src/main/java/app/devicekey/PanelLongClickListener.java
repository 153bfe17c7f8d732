package app.devicekey;

import android.view.View;

import com.telsavex.phone.PanelActivity;

public final class PanelLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        int i = PanelActivity.defaultFlag;
        return true;
    }
}
