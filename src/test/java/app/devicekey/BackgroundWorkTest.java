/*
 * Robolectric test showing that MainActivity.runInBackground hands both a returned value and a
 * thrown exception to its callback as an Outcome, on the main looper.
 */
package app.devicekey;

import android.os.Looper;

import com.telsavex.bucketcode.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.messaging.Outcome;
import kotlin.Unit;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    @Test
    public void valueAndFailureReachTheCallbackOnTheMainThread() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Outcome> outcomes = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        IllegalStateException failure = new IllegalStateException("down");
        // Records whether each call ran on the main looper, then the outcome. It returns Unit
        // because a Kotlin Function1 must return a value.
        kotlin.jvm.functions.Function1 callback = outcome -> {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            outcomes.add((Outcome) outcome);
            return Unit.INSTANCE;
        };
        activity.runInBackground(() -> "value", callback);
        // Waiting for the first outcome before starting the second fixes the list order, so index
        // 0 is the value.
        Screens.settle(5000, () -> outcomes.size() == 1);
        activity.runInBackground(() -> {
            throw failure;
        }, callback);
        assertTrue(Screens.settle(5000, () -> outcomes.size() == 2));

        assertEquals("value", outcomes.get(0).value);
        assertNull(outcomes.get(0).error);
        // The same exception object arrives, not a wrapper around it.
        assertSame(failure, outcomes.get(1).error);
        assertEquals(List.of(true, true), onMain);
    }
}
