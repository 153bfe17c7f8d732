package app.tasks;

import app.actions.SwipeDetectorLayout;
import app.relay.Direction;

/**
 * Runnables chosen by kind; 2 repeats the current swipe direction of a SwipeDetectorLayout.
 */
public final class SwipeRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public SwipeRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                SwipeDetectorLayout layout = (SwipeDetectorLayout) this.target;
                Direction direction = layout.swipeDirection;
                if (direction == null) {
                    return;
                }
                layout.gestures.invoke(direction);
                // Repeats while the finger stays out, faster the farther it is from where it
                // went down: 350 ms at 10 dp, down to 50 ms from 70 dp.
                layout.handler.postDelayed(this, Math.max(50L, 400L - 5L * (long) layout.moveDistance));
                return;
        }
    }
}
