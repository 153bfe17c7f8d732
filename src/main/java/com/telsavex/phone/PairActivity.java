package com.telsavex.phone;

import app.async.StateTask;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telsavex.bucketcode.R;

import common.PairOutcome;

import app.collections.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.util.AppUtils;

import app.devicekey.BaseActivity;
import app.devicekey.ButtonStyle;
import app.devicekey.PairAction;
import app.devicekey.PairingTask;
import app.devicekey.ViewFactory;

import kotlin.NoWhenBranchMatchedException;

import app.relay.NotACode;
import app.relay.OtherApp;
import app.relay.OursPayload;
import app.relay.PairingPayload;
import app.relay.Product;
import app.relay.Provider;
import app.relay.PushRelay;

public final class PairActivity extends BaseActivity {
    // Read by the pairing helper classes when they start; it holds nothing.
    public static int DEFAULT_VALUE;
    /**
     * These view fields stay null until onCreate assigns them, so showForm, setStatus and
     * setProgressVisible all depend on the layout having been built first.
     */
    public TextView statusText;
    public ProgressBar progressBar;
    public LinearLayout formLayout;
    public EditText addressInput;
    public EditText codeInput;
    public boolean progressVisible;

    /**
     * Does three independent setup steps, each guarded so that a missing system service or a
     * Firebase failure cannot stop the activity from finishing. In this class it is only reached
     * from onRequestPermissionsResult with request code 7.
     */
    public final void setupNotificationsAndFinish() {
        Context appContext = getApplicationContext();
        NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
        // getSystemService may return null, in which case no channels are created. Creating a
        // channel whose id already exists does not reset the importance or sound the user has
        // chosen, so repeated calls are harmless.
        if (notificationManager != null) {
            // A null sound makes "news" a silent default-importance channel; "errors" uses high
            // importance and keeps the default sound.
            NotificationChannel newsChannel = new NotificationChannel("news", appContext.getString(R.string.channel_news), NotificationManager.IMPORTANCE_DEFAULT);
            newsChannel.setSound(null, null);
            notificationManager.createNotificationChannel(newsChannel);
            notificationManager.createNotificationChannel(new NotificationChannel("errors", appContext.getString(R.string.channel_errors), NotificationManager.IMPORTANCE_HIGH));
        }
        JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
        // The pending-job check avoids rescheduling, because scheduling again with the same id
        // replaces the existing job and restarts its period. 900000 ms is 15 minutes, and
        // setPersisted(true) keeps the job across reboots.
        if (jobScheduler != null && jobScheduler.getPendingJob(1656) == null) {
            jobScheduler.schedule(new JobInfo.Builder(1656, new ComponentName(appContext, EventsJob.class)).setPeriodic(900000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
        }
        boolean hasInstances = false;
        try {
            List<?> instances;
            // Any failure counts as no instances, so the token request is skipped.
            instances = FirebaseApp.getApps(appContext);
            hasInstances = !instances.isEmpty();
        } catch (Exception ignored) {
        }
        if (hasInstances) {
            try {
                FirebaseMessaging messaging;
                messaging = FirebaseMessaging.getInstance();
                // The callback holds the application context, not the activity, so it stays usable
                // after finish() below has already run.
                StateTask onToken = new StateTask(9, appContext);
                // The listener only runs on success, on the main thread; failures here are
                // swallowed so the activity still finishes.
                messaging.getToken().addOnSuccessListener(onToken::invoke);
            } catch (Exception ignored) {
            }
        }
        // The result is set before finish() so the caller sees RESULT_OK. The token listener fires
        // asynchronously, usually after the activity has closed.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Switches from the buttons to manual entry. It reveals the form, hides the button that
     * onCreate stored as the form's tag, and focuses the address field. If the tag holds no View,
     * only the hiding step is skipped.
     */
    public final void showForm() {
        LinearLayout form = this.formLayout;
        form.setVisibility(View.VISIBLE);
        Object tag = form.getTag();
        View button;
        if (tag instanceof View) {
            button = (View) tag;
        } else {
            button = null;
        }
        if (button != null) {
            button.setVisibility(View.GONE);
        }
        EditText address = this.addressInput;
        address.requestFocus();
    }

    /**
     * Shows the progress bar and a neutral status, then hands the work to runInBackground.
     * PairingTask takes its arguments in a different order from this method's parameters (pin,
     * activity, address, base, code), so keep that mapping when editing either side.
     */
    public final void startPairing(String address, String pin, String code, String base) {
        setProgressVisible(true);
        String beginMessage = getString(R.string.pairing);
        setStatus(beginMessage, false);
        runInBackground(new PairingTask(pin, this, address, base, code), new StateTask(7, this));
    }

    /**
     * The error flag only selects the text colour: R.color.danger for errors and R.color.ink_muted
     * otherwise.
     */
    public final void setStatus(String text, boolean error) {
        TextView status = this.statusText;
        status.setText(text);
        status.setTextColor(getColor(error ? R.color.danger : R.color.ink_muted));
    }

    /**
     * progressVisible mirrors the bar's visibility (VISIBLE or GONE).
     */
    public final void setProgressVisible(boolean visible) {
        this.progressVisible = visible;
        ProgressBar bar = this.progressBar;
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        PairingPayload pairingPayload = null;
        String basePath = null;
        // The scanner's result comes back under its request code; any other request gives null.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String contents = scanResult.getContents();
        // A null result means the scan produced nothing. Only when the scanner reports a missing
        // camera permission does the screen fall back to the typed form; a plain cancel leaves the
        // screen unchanged.
        if (contents == null) {
            if (data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
                showForm();
                return;
            }
            return;
        }
        // Read before parsing; its backend is compared with the scanned product when the outcome
        // is chosen.
        Provider currentVariant = HttpUtils.currentVariant();
        String scanned = StringsKt.trim(contents).toString();
        // Every break parse leaves pairingPayload null, and a null payload is reported as NotACode
        // rather than throwing.
        parse:
        {
            if (StringsKt.startsWith(scanned, "bucketcode://pair?", false)) {
                HashMap<String, String> pairs = new HashMap<>();
                // The query is split on '&'. An entry without '=' becomes a key with an empty
                // value, and a repeated key keeps its last value because HashMap.put overwrites.
                // For example, "a=x&c=y" gives the pairs a→x and c→y.
                for (String entry : StringsKt.split(StringsKt.substringAfter(scanned, '?', scanned), new char[]{'&'}, false, 0)) {
                    String key = StringsKt.substringBefore(entry, '=', entry);
                    String value = StringsKt.contains(entry, '=', false) ? StringsKt.substringAfter(entry, '=', entry) : "";
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] bytes = value.getBytes(Charsets.UTF_8);
                    // URL-decode the value; a bad escape or undecodable bytes reject the whole code
                    int index = 0;
                    String decodedValue;
                    while (true) {
                        if (index < bytes.length) {
                            byte current = bytes[index];
                            // As in form encoding, '+' becomes a space, so "my+box" decodes to "my
                            // box".
                            if (current == '+') {
                                out.write(' ');
                                index++;
                                continue;
                            }
                            if (current != '%') {
                                out.write(current);
                                index++;
                                continue;
                            }
                            // An escape needs two bytes after '%'. For example, "%41" writes byte
                            // 0x41 and advances by 3, while a trailing "%4" or a non-hex "%zz"
                            // falls through to the null result below.
                            if (index + 2 < bytes.length) {
                                Integer hexValue = StringsKt.toIntOrNull(new String(bytes, index + 1, 2, Charsets.UTF_8), 16);
                                if (hexValue != null) {
                                    out.write(hexValue.intValue());
                                    index += 3;
                                    continue;
                                }
                            }
                        } else {
                            byte[] decoded = out.toByteArray();
                            // newDecoder reports malformed input by throwing instead of
                            // substituting replacement characters, so any invalid UTF-8 after
                            // percent-decoding rejects the code.
                            CharsetDecoder strict = Charsets.UTF_8.newDecoder();
                            try {
                                decodedValue = strict.decode(ByteBuffer.wrap(decoded)).toString();
                                break;
                            } catch (Exception ignored) {
                            }
                        }
                        // Reached when an escape is incomplete or not hex, or when strict decoding
                        // failed. A single bad value rejects the whole code.
                        decodedValue = null;
                        break;
                    }
                    if (decodedValue == null) {
                        break parse;
                    }
                    if (key.length() > 0) {
                        pairs.put(key, decodedValue);
                    }
                }
                // The keys "a", "c" and "k" must all be present and survive normalisation; a null
                // from either normalizer rejects the code.
                String rawAddress = pairs.get("a");
                if (rawAddress != null) {
                    String address = AppUtils.normalizeHttpsUrl(rawAddress);
                    if (address != null) {
                        String pin = pairs.get("c");
                        if (pin != null) {
                            String rawKey = pairs.get("k");
                            if (rawKey != null) {
                                String code = AppUtils.normalizeBase32Code(rawKey);
                                // The pin must be exactly 43 characters drawn from A–Z, a–z, 0–9,
                                // '_' and '-'; one other character rejects the code.
                                if (code != null && pin.length() == 43) {
                                    // only letters, digits, '_' and '-' are allowed
                                    for (int i = 0; i < pin.length(); i++) {
                                        char c = pin.charAt(i);
                                        if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
                                                && (c < '0' || c > '9') && c != '_' && c != '-') {
                                            break parse;
                                        }
                                    }
                                    // A product that PushRelay.find cannot resolve gives no
                                    // payload, so it ends as NotACode rather than OtherApp.
                                    Product product = PushRelay.find(pairs.get("p"));
                                    if (product != null) {
                                        String rawBasePath = pairs.get("b");
                                        if (rawBasePath != null) {
                                            // Surrounding whitespace and trailing slashes are
                                            // removed first, so " /api/v1// " becomes "/api/v1". A
                                            // value of "/" trims to "" and fails the leading-slash
                                            // test.
                                            String trimmedPath = StringsKt.trimEnd(StringsKt.trim(rawBasePath).toString(), '/');
                                            if (StringsKt.startsWith(trimmedPath, "/", false) && trimmedPath.length() > 1 && !StringsKt.contains(trimmedPath, "//", false)) {
                                                int pathIndex = 0;
                                                while (true) {
                                                    if (pathIndex >= trimmedPath.length()) {
                                                        basePath = trimmedPath;
                                                        break;
                                                    }
                                                    char c = trimmedPath.charAt(pathIndex);
                                                    // Each character must be unreserved or one of the
                                                    // listed path characters. A disallowed one leaves
                                                    // basePath null, which selects the default below.
                                                    if (!AppUtils.isUnreservedChar(c) && !StringsKt.contains("-._~!$&'()*+,;=:@/%", c, false)) {
                                                        break;
                                                    }
                                                    pathIndex++;
                                                }
                                            }
                                            // An invalid "b" never rejects the code. It only falls
                                            // back to the product's default base path, as an
                                            // absent "b" does.
                                            if (basePath == null) {
                                                basePath = product.defaultBasePath;
                                            }
                                        } else {
                                            basePath = product.defaultBasePath;
                                        }
                                        pairingPayload = new PairingPayload(address, pin, code, basePath, product);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // No payload gives NotACode. A product identical by reference to the current variant's
        // backend gives OursPayload, and any other product gives OtherApp.
        NotACode notACode = NotACode.INSTANCE;
        PairOutcome outcome;
        if (pairingPayload == null) {
            outcome = notACode;
        } else {
            Product product = pairingPayload.product;
            if (currentVariant.backend == product) {
                outcome = new OursPayload(pairingPayload);
            } else {
                outcome = new OtherApp(product);
            }
        }
        if (outcome instanceof OursPayload) {
            PairingPayload payload = ((OursPayload) outcome).payload;
            startPairing(payload.address, payload.pin, payload.code, payload.base);
        } else if (outcome instanceof OtherApp) {
            // The message resource is picked by HttpUtils.selectByVariant, and the status is drawn
            // in the error colour.
            String message = getString(HttpUtils.selectByVariant(R.string.err_other_app_bucketcode, R.string.err_other_app_reportico));
            setStatus(message, true);
        } else {
            // outcome is always one of the three values built above, so this throw is not reached
            // from this method.
            if (!outcome.equals(notACode)) {
                throw new NoWhenBranchMatchedException();
            }
            String message = getString(HttpUtils.selectByVariant(R.string.err_not_code_bucketcode, R.string.err_not_code_reportico));
            setStatus(message, true);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = getUi().createColumn(20);
        ViewFactory ui = getUi();
        String lineText = getString(HttpUtils.selectByVariant(R.string.pair_line_bucketcode, R.string.pair_line_reportico));
        column.addView(ui.createTextView(lineText, 16.0f, R.color.ink, true));
        column.addView(getUi().createDivider(20));
        String scanLabel = getString(R.string.pair_scan);
        Integer scanIcon = R.drawable.ic_scan_qr;
        // The PairActions share this activity and differ only by index: 0 for scan, 1 for type, 2
        // for the form's pair button and 3 for the toolbar.
        PairAction scanAction = new PairAction(this, 0);
        column.addView(ui.createButton(scanLabel, scanIcon, ButtonStyle.PRIMARY, scanAction));
        column.addView(getUi().createDivider(8));
        String typeLabel = getString(R.string.pair_type);
        Integer typeIcon = R.drawable.ic_edit;
        PairAction typeAction = new PairAction(this, 1);
        LinearLayout typeButton = ui.createButton(typeLabel, typeIcon, ButtonStyle.QUIET, typeAction);
        column.addView(typeButton);
        LinearLayout form = new LinearLayout(ui.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackground(ui.createRoundedBackground(R.color.surface, 14.0f, null));
        float horizontalPadding = 16;
        int leftPadding = ui.toPx(horizontalPadding);
        float verticalPadding = 14;
        form.setPadding(leftPadding, ui.toPx(verticalPadding), ui.toPx(horizontalPadding), ui.toPx(verticalPadding));
        // The form starts hidden, and showForm is what reveals it.
        form.setVisibility(View.GONE);
        this.formLayout = form;
        String addressLabel = getString(R.string.pair_address);
        form.addView(ui.createTextView(addressLabel, 13.0f, R.color.ink_muted, true));
        EditText address = getUi().createEditText("192.168.1.20:9951");
        // Text with the URI variation.
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        this.addressInput = address;
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float fieldMargin = 6;
        addressParams.topMargin = ui.toPx(fieldMargin);
        form.addView(address, addressParams);
        String codeLabel = getString(R.string.pair_code);
        TextView codeTitle = ui.createTextView(codeLabel, 13.0f, R.color.ink_muted, true);
        codeTitle.setPadding(0, getUi().toPx(verticalPadding), 0, 0);
        form.addView(codeTitle);
        EditText code = getUi().createEditText("ABCDE-FGHJK");
        // Text with capital letters and no suggestions.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.codeInput = code;
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        codeParams.topMargin = getUi().toPx(fieldMargin);
        form.addView(code, codeParams);
        form.addView(getUi().createDivider(16));
        String pairLabel = getString(R.string.pair_button);
        Integer pairIcon = R.drawable.ic_plus;
        PairAction pairAction = new PairAction(this, 2);
        form.addView(ui.createButton(pairLabel, pairIcon, ButtonStyle.SECONDARY, pairAction));
        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float sectionMargin = 8;
        formParams.topMargin = ui.toPx(sectionMargin);
        column.addView(form, formParams);
        // The tag links the form to the type button so showForm can hide the button without
        // another field.
        form.setTag(typeButton);
        ProgressBar progress = getUi().createProgressBar();
        // Hidden at start, which matches progressVisible's default of false.
        progress.setVisibility(View.GONE);
        this.progressBar = progress;
        float progressSize = 28;
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(getUi().toPx(progressSize), getUi().toPx(progressSize));
        progressParams.topMargin = getUi().toPx(20);
        column.addView(progress, progressParams);
        TextView status = getUi().createTextView("", 15.0f, R.color.ink_muted, true);
        this.statusText = status;
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = getUi().toPx(sectionMargin);
        column.addView(status, statusParams);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        String toolbarTitle = getString(R.string.add_server);
        root.addView(ui.createToolbar(toolbarTitle, new PairAction(this, 3)));
        // Height 0 with weight 1 lets the scroll view take all the space left under the toolbar.
        root.addView(getUi().wrapInScrollView(column), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        show(root);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 7 continues. Setup and finish run whatever grantResults holds, so a
        // denied permission still ends the activity with RESULT_OK.
        if (requestCode == 7) {
            setupNotificationsAndFinish();
        }
    }
}
