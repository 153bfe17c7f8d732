/*
 * Wraps the terminal's views and watches every touch passing to its children. A finger held for
 * 350 ms without moving 10 dp away lets the long-press task run. Once longPressed is set, the rest
 * of the gesture is intercepted and movement is mapped to one of four directions measured from the
 * touch-down point. LongPressTask and SwipeRunnable are built with this layout and are posted, run
 * or removed through the main-thread handler. Lifting or cancelling removes both pending callbacks
 * and clears the gesture state.
 */
package app.actions;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.messaging.LongPressTask;
import app.relay.Direction;
import app.tasks.SwipeRunnable;
import com.telsavex.bucketcode.TerminalActivity;

// Detects long presses and, after a long press, swipe directions on the terminal
public final class SwipeDetectorLayout extends FrameLayout {
    public final TerminalResultCallback gestures;
    public final Handler handler; // main-thread handler for the delayed callbacks
    public final LongPressTask longPressRunnable; // posted on touch down, cancelled when the finger moves away
    public final SwipeRunnable swipeRunnable; // started whenever the swipe direction changes
    public final float density; // density factor of screen
    public boolean tracking; // true while a single touch is followed
    public boolean longPressed; // true after a long press; touches are then intercepted
    public float downX, downY; // touch-down position
    public float lastX, lastY; // latest touch position
    public float moveDistance; // distance from touch-down in dp while swiping
    public Direction swipeDirection; // current swipe direction, null inside the 10 dp dead zone

    public SwipeDetectorLayout( TerminalActivity context, TerminalResultCallback gestures ) {
        super( context );
        this.gestures = gestures;
        this.density = getResources().getDisplayMetrics().density;
        this.handler = new Handler( Looper.getMainLooper() );
        this.longPressRunnable = new LongPressTask( 5, this );
        this.swipeRunnable = new SwipeRunnable( 2, this );
    }

    @Override
    public final boolean onInterceptTouchEvent( MotionEvent e ) {
        this.handleTouch( e );
        // Returning true once longPressed is set takes the rest of the gesture away from the
        // children; before that they receive touches normally.
        if( longPressed ) return true;
        return false;
    }

    @Override
    public final boolean onTouchEvent( MotionEvent e ) {
        handleTouch( e );
        if( longPressed ) return true;
        // Without a long press, FrameLayout's default handling decides whether the event is
        // consumed.
        return super.onTouchEvent( e );
    }

    public final void handleTouch( MotionEvent e ) {
        switch( e.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN: {
                downX = e.getX();
                downY = e.getY();
                lastX = e.getX();
                lastY = e.getY();
                tracking = true;
                longPressed = false;
                // A new touch-down stops any swipe task left from the previous gesture before the
                // long-press timer starts.
                handler.removeCallbacks( swipeRunnable );
                swipeDirection = null;
                handler.postDelayed( longPressRunnable, 350L );
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                lastX = e.getX();
                lastY = e.getY();
                // Offsets are converted to dp so the 10 dp thresholds stay the same on every
                // screen density; for example, 30 px at density 3.0 is 10 dp.
                float horizontal = ( e.getX() - downX ) / density;
                float vertical = ( e.getY() - downY ) / density;
                if( longPressed ) {
                    // press and hold to swipe
                    moveDistance = (float) Math.hypot( horizontal, vertical );
                    Direction direction = null;
                    // Within 10 dp of the touch-down there is no direction. Beyond that the larger
                    // axis wins, and a tie counts as horizontal: dx 12, dy -15 dp gives UP.
                    if( !( (float) Math.hypot( horizontal, vertical ) < 10.0f ) ) {
                        if( Math.abs( horizontal ) >= Math.abs( vertical ) ) {
                            direction = horizontal > 0.0f ? Direction.RIGHT : Direction.LEFT;
                        } else {
                            direction = vertical > 0.0f ? Direction.DOWN : Direction.UP;
                        }
                    }
                    // The swipe task is restarted only when the direction changes. Returning to
                    // the dead zone (null) just stops it, and a new direction runs it at once
                    // instead of after a delay.
                    if( direction != swipeDirection ) {
                        handler.removeCallbacks( swipeRunnable );
                        swipeDirection = direction;
                        if( direction != null ) {
                            swipeRunnable.run();
                        }
                    }
                } else if( (float) Math.hypot( horizontal, vertical ) >= 10.0f ) {
                    handler.removeCallbacks( longPressRunnable );
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger always cancels a pending long press. Tracking stops only if the
                // long press had not already fired; an active long press keeps its state.
                handler.removeCallbacks( longPressRunnable );
                if( !longPressed ) {
                    tracking = false;
                    break;
                } else break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting or cancelling clears every part of the gesture state, so the next
                // ACTION_DOWN starts clean.
                tracking = false;
                handler.removeCallbacks( longPressRunnable );
                handler.removeCallbacks( swipeRunnable );
                swipeDirection = null;
                longPressed = false;
                break;
            }
        }
    }
}
