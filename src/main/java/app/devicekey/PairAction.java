package app.devicekey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.phone.PairActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.actions.PairRequestAction;
import app.util.AppUtils;

/**
 * Pair-screen actions: 0 scans a QR code, 1 shows the manual form, 2 submits the address and code,
 * and any other value finishes the activity.
 */
public final class PairAction implements h4.a_2 {
    public final int action;
    public final PairActivity activity;

    public PairAction(PairActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        int action = this.action;
        v3.i_2 unit = v3.i_2.a;
        PairActivity activity = this.activity;
        switch (action) {
            case 0:
                // The scan is ignored while the progress indicator is visible.
                if (!activity.progressVisible) {
                    y2.a_2 integrator = new y2.a_2(activity);
                    // The scanner is limited to QR codes only.
                    integrator.c = Arrays.asList(new String[]{"QR_CODE"});
                    String string = activity.getString(R.string.pair_scan_prompt);
                    HashMap hashMap = integrator.b;
                    if (string != null) {
                        hashMap.put("PROMPT_MESSAGE", string);
                    }
                    // The scanner plays no beep and its orientation is not locked.
                    Boolean bool = Boolean.FALSE;
                    hashMap.put("BEEP_ENABLED", bool);
                    hashMap.put("SCAN_ORIENTATION_LOCKED", bool);
                    // If no scanner activity was set, CaptureActivity is used.
                    if (integrator.d == null) {
                        integrator.d = CaptureActivity.class;
                    }
                    Class intentClass = integrator.d;
                    Activity startingActivity = integrator.a;
                    Intent intent = new Intent(startingActivity, intentClass);
                    intent.setAction("com.google.zxing.client.android.SCAN");
                    // The formats go into one comma-separated extra; for example, [QR_CODE, X]
                    // becomes "QR_CODE,X".
                    if (integrator.c != null) {
                        StringBuilder formatList = new StringBuilder();
                        for (String format : (List<String>) integrator.c) {
                            if (formatList.length() > 0) {
                                formatList.append(',');
                            }
                            formatList.append(format);
                        }
                        intent.putExtra("SCAN_FORMATS", formatList.toString());
                    }
                    // These are the platform flags FLAG_ACTIVITY_CLEAR_TOP and
                    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
                    intent.addFlags(67108864);
                    intent.addFlags(524288);
                    // Each option uses the matching putExtra overload and unlisted types fall back
                    // to toString. Option values must therefore not be null.
                    for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) hashMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof Integer) {
                            intent.putExtra(key, (Integer) value);
                        } else if (value instanceof Long) {
                            intent.putExtra(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            intent.putExtra(key, (Boolean) value);
                        } else if (value instanceof Double) {
                            intent.putExtra(key, (Double) value);
                        } else if (value instanceof Float) {
                            intent.putExtra(key, (Float) value);
                        } else if (value instanceof Bundle) {
                            intent.putExtra(key, (Bundle) value);
                        } else if (value instanceof int[]) {
                            intent.putExtra(key, (int[]) value);
                        } else if (value instanceof long[]) {
                            intent.putExtra(key, (long[]) value);
                        } else if (value instanceof boolean[]) {
                            intent.putExtra(key, (boolean[]) value);
                        } else if (value instanceof double[]) {
                            intent.putExtra(key, (double[]) value);
                        } else if (value instanceof float[]) {
                            intent.putExtra(key, (float[]) value);
                        } else if (value instanceof String[]) {
                            intent.putExtra(key, (String[]) value);
                        } else {
                            intent.putExtra(key, value.toString());
                        }
                    }
                    // The scan result comes back to this activity under the integrator's request
                    // code.
                    startingActivity.startActivityForResult(intent, integrator.e);
                }
                return unit;
            case 1:
                int i2 = PairActivity.DEFAULT_VALUE;
                activity.showForm();
                return unit;
            case 2:
                if (!activity.progressVisible) {
                    EditText ed = activity.addressInput;
                    if (ed == null) {
                        i4.h_2.h("address");
                        throw null;
                    }
                    String rawUrl = ed.getText().toString();
                    // A plain http address gets its own error before https normalization is tried.
                    if (m4.n_2.K(m4.f_2.h0(rawUrl).toString(), "http://", true)) {
                        String errHttp = activity.getString(R.string.err_http);
                        i4.h_2.d(errHttp, "getString(...)");
                        activity.setStatus(errHttp, true);
                    } else {
                        String base = AppUtils.normalizeHttpsUrl(rawUrl);
                        // A null result means the address could not be normalized to an https URL.
                        if (base == null) {
                            String errAddr = activity.getString(R.string.err_bad_address);
                            i4.h_2.d(errAddr, "getString(...)");
                            activity.setStatus(errAddr, true);
                        } else {
                            EditText fe = activity.codeInput;
                            if (fe == null) {
                                i4.h_2.h("code");
                                throw null;
                            }
                            String norm = AppUtils.normalizeBase32Code(fe.getText().toString());
                            // A null result means the entered code was rejected by base32
                            // normalization.
                            if (norm == null) {
                                String errCode = activity.getString(R.string.err_bad_code);
                                i4.h_2.d(errCode, "getString(...)");
                                activity.setStatus(errCode, true);
                            } else {
                                // Progress is shown before the request starts, so the scan and
                                // submit branches ignore taps while it is visible.
                                activity.setProgressVisible(true);
                                activity.runInBackground(new app.ui.PanelAction(2, base), new PairRequestAction(activity, base, norm, 1));
                            }
                        }
                    }
                }
                return unit;
            default:
                int i3 = PairActivity.DEFAULT_VALUE;
                activity.finish();
                return unit;
        }
    }
}
