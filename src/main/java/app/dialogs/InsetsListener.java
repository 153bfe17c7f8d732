package app.dialogs;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads a screen's root by the system bars and the keyboard (BaseActivity.show).
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
