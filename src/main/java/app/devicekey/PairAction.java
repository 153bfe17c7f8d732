/*
 * Runs one of the pair screen's actions, chosen by the action code given at construction. Code 0
 * starts a QR scan, 1 shows the manual form, 2 checks the typed address and code and starts
 * pairing in the background, and any other code closes the activity. Scan and submit do nothing
 * while the activity shows progress, so a second tap cannot start a second request.
 */
package app.devicekey;

import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.telsavex.bucketcode.R;
import com.telsavex.phone.PairActivity;

import app.actions.PairRequestAction;
import app.actions.PanelAction;
import app.util.AppUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PairAction implements Function0 {
    public final int action;
    public final PairActivity activity;

    public PairAction(PairActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int action = this.action;
        Unit unit = Unit.INSTANCE;
        PairActivity activity = this.activity;
        switch (action) {
            case 0:
                if (!activity.progressVisible) {
                    IntentIntegrator integrator = new IntentIntegrator(activity);
                    // Only QR codes are accepted. The beep is off and the orientation is not
                    // locked.
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    String prompt = activity.getString(R.string.pair_scan_prompt);
                    // A null prompt leaves the integrator's own prompt in place.
                    if (prompt != null) {
                        integrator.setPrompt(prompt);
                    }
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(false);
                    // The integrator starts its CaptureActivity, and the scan result comes back to
                    // this activity under the integrator's request code.
                    integrator.initiateScan();
                }
                return unit;
            case 1:
                activity.showForm();
                return unit;
            case 2:
                if (!activity.progressVisible) {
                    EditText addressInput = activity.addressInput;
                    if (addressInput == null) {
                        // throwUninitializedPropertyAccessException always throws, so the
                        // following throw null is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("address");
                        throw null;
                    }
                    String rawUrl = addressInput.getText().toString();
                    if (StringsKt.startsWith(StringsKt.trim(rawUrl).toString(), "http://", true)) {
                        String errHttp = activity.getString(R.string.err_http);
                        Intrinsics.checkNotNullExpressionValue(errHttp, "getString(...)");
                        activity.setStatus(errHttp, true);
                    } else {
                        // A null result from normalizeHttpsUrl means the address was rejected, and
                        // the bad-address error is shown.
                        String serverUrl = AppUtils.normalizeHttpsUrl(rawUrl);
                        if (serverUrl == null) {
                            String errAddr = activity.getString(R.string.err_bad_address);
                            Intrinsics.checkNotNullExpressionValue(errAddr, "getString(...)");
                            activity.setStatus(errAddr, true);
                        } else {
                            EditText codeInput = activity.codeInput;
                            if (codeInput == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("code");
                                throw null;
                            }
                            // The pairing code goes through its own normalizer; a null result
                            // shows the bad-code error and pairing does not start.
                            String code = AppUtils.normalizeBase32Code(codeInput.getText().toString());
                            if (code == null) {
                                String errCode = activity.getString(R.string.err_bad_code);
                                Intrinsics.checkNotNullExpressionValue(errCode, "getString(...)");
                                activity.setStatus(errCode, true);
                            } else {
                                // Progress is shown before the background call starts, so later
                                // taps are ignored. runInBackground receives two actions built
                                // from the normalized URL and code.
                                activity.setProgressVisible(true);
                                activity.runInBackground(new PanelAction(2, serverUrl), new PairRequestAction(activity, serverUrl, code, 1));
                            }
                        }
                    }
                }
                return unit;
            default:
                // Any action code other than 0, 1 or 2 closes the screen.
                activity.finish();
                return unit;
        }
    }
}
