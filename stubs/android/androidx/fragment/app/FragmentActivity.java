package androidx.fragment.app;

import android.app.Activity;

/**
 * Plain stand-in for FragmentActivity of androidx.fragment, which no registry here serves. The app
 * never makes one; zxing-android-embedded's IntentIntegrator (forSupportFragment) names it, and the
 * JVM checks that it is an Activity when it loads IntentIntegrator. Nothing more is needed.
 */
public class FragmentActivity extends Activity {
}
