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
    public TextView statusText;
    public ProgressBar progressBar;
    public LinearLayout formLayout;
    public EditText addressInput;
    public EditText codeInput;
    public boolean progressVisible;

    /**
     * Sets up notification channels and the periodic job, requests a token when an app instance
     * exists, then always ends with RESULT_OK.
     */
    public final void setupNotificationsAndFinish() {
        Context appContext = getApplicationContext();
        NotificationManager nm2 = appContext.getSystemService(NotificationManager.class);
        if (nm2 != null) {
            // Importance 3 with a null sound gives a silent default-priority channel; "errors"
            // uses importance 4 and keeps the default sound.
            NotificationChannel newsChannel = new NotificationChannel("news", appContext.getString(R.string.channel_news), 3);
            newsChannel.setSound(null, null);
            nm2.createNotificationChannel(newsChannel);
            nm2.createNotificationChannel(new NotificationChannel("errors", appContext.getString(R.string.channel_errors), 4));
        }
        JobScheduler js2 = appContext.getSystemService(JobScheduler.class);
        // Scheduling only when job 1656 is not pending keeps repeated calls from replacing an
        // existing schedule.
        if (js2 != null && js2.getPendingJob(1656) == null) {
            // Runs every 900000 ms (15 minutes), needs any network connection, and survives
            // reboots.
            js2.schedule(new JobInfo.Builder(1656, new ComponentName(appContext, EventsJob.class)).setPeriodic(900000L).setRequiredNetworkType(1).setPersisted(true).build());
        }
        boolean hasInstances = false;
        try {
            List<?> instances;
            // Any failure counts as no instances, so the token request is skipped.
            instances = FirebaseApp.getApps(appContext);
            hasInstances = !instances.isEmpty();
        } catch (Exception e) {
        }
        if (hasInstances) {
            try {
                FirebaseMessaging fm2;
                fm2 = FirebaseMessaging.getInstance();
                StateTask onToken = new StateTask(9, appContext);
                // The listener only runs on success, on the main thread; failures here are
                // swallowed so the activity still finishes.
                fm2.getToken().addOnSuccessListener(onToken::invoke);
            } catch (Exception e2) {
            }
        }
        setResult(-1);
        finish();
    }

    /**
     * Shows the manual entry form and hides the button that opened it, which onCreate stores as
     * the form's tag.
     */
    public final void showForm() {
        LinearLayout linearLayout = this.formLayout;
        linearLayout.setVisibility(0);
        LinearLayout linearLayout2 = this.formLayout;
        Object data = linearLayout2.getTag();
        View button;
        if (data instanceof View) {
            button = (View) data;
        } else {
            button = null;
        }
        if (button != null) {
            button.setVisibility(8);
        }
        EditText editText = this.addressInput;
        editText.requestFocus();
    }

    /**
     * Progress and status are shown before the background task starts, so the user sees feedback
     * right away.
     */
    public final void startPairing(String address, String pin, String code, String base) {
        setProgressVisible(true);
        String beginMessage = getString(R.string.pairing);
        setStatus(beginMessage, false);
        runInBackground(new PairingTask(pin, this, address, base, code), new StateTask(7, this));
    }

    public final void setStatus(String text, boolean error) {
        TextView textView = this.statusText;
        textView.setText(text);
        TextView textView2 = this.statusText;
        // Errors use the danger color; other messages use the muted ink color.
        textView2.setTextColor(getColor(error ? R.color.danger : R.color.ink_muted));
    }

    /**
     * progressVisible mirrors the bar's visibility (0 visible, 8 gone).
     */
    public final void setProgressVisible(boolean visible) {
        this.progressVisible = visible;
        ProgressBar progressBar = this.progressBar;
        progressBar.setVisibility(visible ? 0 : 8);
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
        // No contents: fall back to the typed form only when the camera permission was refused; a
        // plain cancel leaves the screen unchanged.
        if (contents == null) {
            if (data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
                showForm();
                return;
            }
            return;
        }
        Provider currentVariant = HttpUtils.currentVariant();
        String trim = StringsKt.trim(contents).toString();
        parse:
        {
            // Only codes starting with this prefix can become a payload; anything else ends as
            // NotACode.
            if (StringsKt.startsWith(trim, "bucketcode://pair?", false)) {
                HashMap<String, String> pairs = new HashMap<>();
                // Duplicate keys keep the last value, entries with an empty key are dropped, and
                // an entry without '=' gets an empty value.
                for (String element : StringsKt.split(StringsKt.substringAfter(trim, '?', trim), new char[]{'&'}, false, 0)) {
                    String key = StringsKt.substringBefore(element, '=', element);
                    String value = StringsKt.contains(element, '=', false) ? StringsKt.substringAfter(element, '=', element) : "";
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] bytes = value.getBytes(Charsets.UTF_8);
                    // URL-decode the value; a bad escape or undecodable bytes reject the whole code
                    int index = 0;
                    String decodedValue;
                    while (true) {
                        if (index < bytes.length) {
                            byte current = bytes[index];
                            // '+' becomes a space, and "%41" becomes the byte 0x41. A '%' without
                            // two following hex characters falls through and rejects the code.
                            if (current == 43) {
                                byteArrayOutputStream.write(32);
                                index++;
                                continue;
                            }
                            if (current != 37) {
                                byteArrayOutputStream.write(current);
                                index++;
                                continue;
                            }
                            if (index + 2 < bytes.length) {
                                Integer hexValue = StringsKt.toIntOrNull(new String(bytes, index + 1, 2, Charsets.UTF_8), 16);
                                if (hexValue != null) {
                                    byteArrayOutputStream.write(hexValue.intValue());
                                    index += 3;
                                    continue;
                                }
                            }
                        } else {
                            byte[] decoded = byteArrayOutputStream.toByteArray();
                            // A fresh decoder reports malformed bytes instead of replacing them,
                            // so invalid byte sequences throw and reject the code.
                            CharsetDecoder strict = Charsets.UTF_8.newDecoder();
                            try {
                                decodedValue = strict.decode(ByteBuffer.wrap(decoded)).toString();
                                break;
                            } catch (Exception e) {
                            }
                        }
                        decodedValue = null;
                        break;
                    }
                    if (decodedValue == null) {
                        // Leaving the block here leaves pairingPayload null, so one bad value
                        // discards the whole code.
                        break parse;
                    }
                    if (key.length() > 0) {
                        pairs.put(key, decodedValue);
                    }
                }
                // Required keys are "a", "c", "k" and "p"; if any is missing or fails its check,
                // no payload is built.
                String rawAddress = pairs.get("a");
                if (rawAddress != null) {
                    String address = AppUtils.normalizeHttpsUrl(rawAddress);
                    if (address != null) {
                        String pin = pairs.get("c");
                        if (pin != null) {
                            String rawKey = pairs.get("k");
                            if (rawKey != null) {
                                String code = AppUtils.normalizeBase32Code(rawKey);
                                // The pin must be exactly 43 characters and is stored as given;
                                // only the address and "k" are normalized.
                                if (code != null && pin.length() == 43) {
                                    // only letters, digits, '_' and '-' are allowed
                                    for (int i = 0; i < pin.length(); i++) {
                                        char c = pin.charAt(i);
                                        if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
                                                && (c < '0' || c > '9') && c != '_' && c != '-') {
                                            break parse;
                                        }
                                    }
                                    // An unknown product also rejects the code.
                                    Product product = PushRelay.find(pairs.get("p"));
                                    if (product != null) {
                                        String rawBasePath = pairs.get("b");
                                        if (rawBasePath != null) {
                                            // Trailing slashes are stripped first, so "/api/"
                                            // becomes "/api", and "/" becomes "" and fails the
                                            // checks below.
                                            String trimmedPath = StringsKt.trimEnd(StringsKt.trim(rawBasePath).toString(), '/');
                                            if (StringsKt.startsWith(trimmedPath, "/", false) && trimmedPath.length() > 1 && !StringsKt.contains(trimmedPath, "//", false)) {
                                                int pathIndex = 0;
                                                while (true) {
                                                    // basePath is set only if every character passes;
                                                    // one disallowed character keeps it null.
                                                    if (pathIndex >= trimmedPath.length()) {
                                                        basePath = trimmedPath;
                                                        break;
                                                    }
                                                    char c = trimmedPath.charAt(pathIndex);
                                                    if (!AppUtils.isUnreservedChar(c) && !StringsKt.contains("-._~!$&'()*+,;=:@/%", c, false)) {
                                                        break;
                                                    }
                                                    pathIndex++;
                                                }
                                            }
                                            // An invalid or absent "b" never rejects the code; the
                                            // product's default path is used instead.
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
        NotACode notACode = NotACode.INSTANCE;
        PairOutcome ours;
        if (pairingPayload == null) {
            ours = notACode;
        } else {
            Product product = pairingPayload.product;
            // A valid code for a different backend is not paired here; it only produces an error
            // naming the other app.
            if (currentVariant.backend == product) {
                ours = new OursPayload(pairingPayload);
            } else {
                ours = new OtherApp(product);
            }
        }
        if (ours instanceof OursPayload) {
            PairingPayload payload = ((OursPayload) ours).payload;
            startPairing(payload.address, payload.pin, payload.code, payload.base);
        } else if (ours instanceof OtherApp) {
            String message = getString(HttpUtils.selectByVariant(R.string.err_other_app_bucketcode, R.string.err_other_app_reportico));
            setStatus(message, true);
        } else {
            // The outcome must be one of these three kinds; anything else throws instead of being
            // ignored.
            if (!ours.equals(notACode)) {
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
        ViewFactory ui2 = getUi();
        String lineText = getString(HttpUtils.selectByVariant(R.string.pair_line_bucketcode, R.string.pair_line_reportico));
        column.addView(ui2.createTextView(lineText, 16.0f, R.color.ink, true));
        column.addView(getUi().createDivider(20));
        ViewFactory ui4 = getUi();
        String scanLabel = getString(R.string.pair_scan);
        Integer scanIcon = R.drawable.ic_scan_qr;
        PairAction scanAction = new PairAction(this, 0);
        column.addView(ui4.createButton(scanLabel, scanIcon, ButtonStyle.PRIMARY, scanAction));
        column.addView(getUi().createDivider(8));
        ViewFactory ui5 = getUi();
        String typeLabel = getString(R.string.pair_type);
        Integer typeIcon = R.drawable.ic_edit;
        PairAction typeAction = new PairAction(this, 1);
        LinearLayout view6 = ui5.createButton(typeLabel, typeIcon, ButtonStyle.QUIET, typeAction);
        column.addView(view6);
        ViewFactory formUi = getUi();
        LinearLayout linearLayout = new LinearLayout(formUi.getContext());
        linearLayout.setOrientation(1);
        linearLayout.setBackground(formUi.createRoundedBackground(R.color.surface, 14.0f, null));
        float horizontalPadding = 16;
        int leftPadding = formUi.toPx(horizontalPadding);
        float verticalPadding = 14;
        linearLayout.setPadding(leftPadding, formUi.toPx(verticalPadding), formUi.toPx(horizontalPadding), formUi.toPx(verticalPadding));
        // The form stays hidden until showForm runs.
        linearLayout.setVisibility(8);
        this.formLayout = linearLayout;
        ViewFactory ui6 = getUi();
        String addressLabel = getString(R.string.pair_address);
        linearLayout.addView(ui6.createTextView(addressLabel, 13.0f, R.color.ink_muted, true));
        EditText address = getUi().createEditText("192.168.1.20:9951");
        // 17 is text with the URI variation.
        address.setInputType(17);
        this.addressInput = address;
        LinearLayout form = this.formLayout;
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(-1, -2);
        ViewFactory ui7 = getUi();
        float fieldMargin = 6;
        addressParams.topMargin = ui7.toPx(fieldMargin);
        form.addView(address, addressParams);
        LinearLayout form2 = this.formLayout;
        ViewFactory ui8 = getUi();
        String codeLabel = getString(R.string.pair_code);
        TextView codeTitle = ui8.createTextView(codeLabel, 13.0f, R.color.ink_muted, true);
        codeTitle.setPadding(0, getUi().toPx(verticalPadding), 0, 0);
        form2.addView(codeTitle);
        EditText code = getUi().createEditText("ABCDE-FGHJK");
        // 528385 is text with capital letters and no suggestions.
        code.setInputType(528385);
        this.codeInput = code;
        LinearLayout form3 = this.formLayout;
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, -2);
        codeParams.topMargin = getUi().toPx(fieldMargin);
        form3.addView(code, codeParams);
        LinearLayout form4 = this.formLayout;
        form4.addView(getUi().createDivider(16));
        LinearLayout form5 = this.formLayout;
        ViewFactory ui9 = getUi();
        String pairLabel = getString(R.string.pair_button);
        Integer pairIcon = R.drawable.ic_plus;
        PairAction pairAction = new PairAction(this, 2);
        form5.addView(ui9.createButton(pairLabel, pairIcon, ButtonStyle.SECONDARY, pairAction));
        LinearLayout form6 = this.formLayout;
        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(-1, -2);
        ViewFactory ui10 = getUi();
        float sectionMargin = 8;
        formParams.topMargin = ui10.toPx(sectionMargin);
        column.addView(form6, formParams);
        LinearLayout form7 = this.formLayout;
        // showForm reads this tag to hide the "type" button; it must be set before that action can
        // fire.
        form7.setTag(view6);
        ProgressBar createProgressBar = getUi().createProgressBar();
        createProgressBar.setVisibility(8);
        this.progressBar = createProgressBar;
        float progressSize = 28;
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(getUi().toPx(progressSize), getUi().toPx(progressSize));
        layoutParams2.topMargin = getUi().toPx(20);
        column.addView(createProgressBar, layoutParams2);
        TextView textView = this.statusText = getUi().createTextView("", 15.0f, R.color.ink_muted, true);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams3.topMargin = getUi().toPx(sectionMargin);
        column.addView(textView, layoutParams3);
        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setOrientation(1);
        ViewFactory ui11 = getUi();
        String toolbarTitle = getString(R.string.add_server);
        linearLayout4.addView(ui11.createToolbar(toolbarTitle, new PairAction(this, 3)));
        // Height 0 with weight 1 lets the scroll view fill the space below the toolbar.
        linearLayout4.addView(getUi().wrapInScrollView(column), new LinearLayout.LayoutParams(-1, 0, 1.0f));
        show(linearLayout4);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 7 finishes setup whatever the grant results are.
        if (requestCode == 7) {
            setupNotificationsAndFinish();
        }
    }
}
