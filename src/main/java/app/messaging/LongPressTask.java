package app.messaging;

import android.view.HapticFeedbackConstants;

import app.actions.SwipeDetectorLayout;

/**
 * Runnables chosen by kind; 5 is SwipeDetectorLayout's long press.
 */
public final class LongPressTask implements Runnable {
    public final int kind;
    public final Object target;

    public LongPressTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5:
                SwipeDetectorLayout layout = (SwipeDetectorLayout) this.target;
                // From now on the layout takes the gesture from its children, and swipes send
                // arrow keys.
                layout.longPressed = true;
                layout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return;
        }
    }
}
