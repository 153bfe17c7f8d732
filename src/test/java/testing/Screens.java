package testing;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: run the main looper while background threads work, and read a screen's texts. */
public final class Screens {
    private Screens() {
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean settle(long millis, BooleanSupplier until) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean() || System.currentTimeMillis() > end) {
                return until.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles until the activity's screen shows the text; returns the screen's texts. */
    public static String waitFor(Activity activity, String text) {
        settle(10000, () -> texts(activity).contains(text));
        return texts(activity);
    }

    /** The texts of the visible views, one a line, in order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    public static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
