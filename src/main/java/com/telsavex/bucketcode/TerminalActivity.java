package com.telsavex.bucketcode;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ActionClickListener;
import app.actions.ActionRunnable;
import app.actions.StreamSink;
import app.actions.SwipeDetectorLayout;
import app.actions.TerminalAction;
import app.actions.TerminalResizeTask;
import app.actions.TerminalResultCallback;
import app.collections.TerminalEvent;
import app.devicekey.BaseActivity;
import app.devicekey.ButtonStyle;
import app.devicekey.ViewFactory;
import app.io.OutputView;
import app.relay.Direction;
import app.relay.ExitInfo;
import app.relay.ReadyState;
import app.relay.WaitingState;
import app.terminal.InputBuffer;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import okhttp3.WebSocket;

/**
 * One terminal session (extras server, id, name): the attach WebSocket, the emulator and its view
 * inside the swipe layout, a status line, and a key bar for the keys a phone keyboard lacks.
 */
public final class TerminalActivity extends BaseActivity {

    public static int noFlags;
    public String serverId;
    public String sessionId;
    public String sessionName;
    /** The socket that opened last; sizes and input go through it. */
    public WebSocket connection;
    /** The last size (cols, rows); null until the view was measured. */
    public Pair terminalSize;
    /** Set once the session ended, so its closing socket shows no error. */
    public boolean inputDisabled;
    /** One-shot Ctrl from the key bar, applied to the next character. */
    public boolean ctrlPressed;
    public StreamSink session;
    public OutputView view;
    public TextView status;
    public TextView ctrlKey;
    public LinearLayout errorBox;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        serverId = getIntent().getStringExtra("server");
        sessionId = getIntent().getStringExtra("id");
        sessionName = getIntent().getStringExtra("name");
        ViewFactory ui = getUi();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(ui.createToolbar(sessionName != null ? sessionName : "", new TerminalAction(this, 5),
                ui.createIconButton(R.drawable.ic_unlink, getString(R.string.term_stop), new TerminalAction(this, 7)),
                ui.createIconButton(R.drawable.ic_keyboard, getString(R.string.term_keyboard), new TerminalAction(this, 6))));
        status = ui.createTextView("", 13f, R.color.ink_muted, false);
        status.setPadding(ui.toPx(16f), 0, ui.toPx(16f), ui.toPx(4f));
        root.addView(status);
        errorBox = ui.createColumn(0);
        root.addView(errorBox);
        // The emulator answers the host and redraws through the sink; typed text goes through
        // TerminalResultCallback kind 4 and each new size to the server.
        session = new StreamSink(new TerminalResultCallback(this, 1));
        session.decoder = new InputBuffer(80, 24, session);
        view = new OutputView(this, session.decoder, new TerminalResultCallback(this, 4), (cols, rows) -> {
            handler.post(new TerminalResizeTask(this, cols, rows));
            return Unit.INSTANCE;
        });
        session.view = view;
        view.setOnClickListener(new ActionClickListener(new TerminalAction(this, 6), 0));
        SwipeDetectorLayout swipe = new SwipeDetectorLayout(this, new TerminalResultCallback(this, 2));
        swipe.addView(view);
        root.addView(swipe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout keys = new LinearLayout(this);
        addKey(keys, "Esc", new TerminalAction(this, 9));
        addKey(keys, "Tab", new TerminalAction(this, 0));
        ctrlKey = addKey(keys, "Ctrl", new TerminalAction(this, 1));
        addKey(keys, "\u2190", new ActionRunnable(14, this, Direction.LEFT));
        addKey(keys, "\u2191", new ActionRunnable(14, this, Direction.UP));
        addKey(keys, "\u2193", new ActionRunnable(14, this, Direction.DOWN));
        addKey(keys, "\u2192", new ActionRunnable(14, this, Direction.RIGHT));
        for (String key : new String[]{"|", "/", "-", "~"}) {
            addKey(keys, key, new ActionRunnable(13, this, key));
        }
        HorizontalScrollView bar = new HorizontalScrollView(this);
        bar.addView(keys);
        root.addView(bar);
        show(root);
        updateCtrlKey();
        connect();
    }

    public final TextView addKey(LinearLayout bar, String label, Function0 action) {
        TextView key = getUi().createTextView(label, 15f, R.color.ink, true);
        int pad = getUi().toPx(12f);
        key.setPadding(pad, pad, pad, pad);
        key.setOnClickListener(new ActionClickListener(action, 0));
        bar.addView(key);
        return key;
    }

    /** Sends the text as one binary frame of UTF-8 bytes. */
    public final void sendInput(String text) {
        new TerminalResultCallback(this, 1).invoke(text.getBytes(Charsets.UTF_8));
    }

    public final void updateCtrlKey() {
        ctrlKey.setBackground(getUi().createRoundedBackground(ctrlPressed ? R.color.accent : R.color.surface_hi, 8f, null));
        ctrlKey.setTextColor(getColor(ctrlPressed ? R.color.on_accent : R.color.ink));
    }

    /** Opens a new attach socket in the background; an older socket is closed and then ignored. */
    public final void connect() {
        errorBox.removeAllViews();
        setStatus(getString(R.string.connecting_to, sessionName));
        WebSocket old = connection;
        connection = null;
        if (old != null) {
            old.close(1000, null);
        }
        runInBackground(new TerminalAction(this, 8), new TerminalResultCallback(this, 3));
    }

    public final void showKeyboard() {
        view.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(view, 0);
    }

    /** The error text with a button that connects again. */
    public final void showError(String message) {
        setStatus("");
        errorBox.removeAllViews();
        errorBox.addView(getUi().createInfoBlock(null, message, getUi().createButton(getString(R.string.retry),
                R.drawable.ic_retry, ButtonStyle.SECONDARY, new TerminalAction(this, 4))));
    }

    /** An empty text hides the status line. */
    public final void setStatus(String text) {
        status.setText(text);
        status.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Output of the session (TaskRunnable kind 4): the emulator takes it and redraws. */
    public final void feed(byte[] bytes) {
        session.decoder.append(bytes, bytes.length);
    }

    /** A control frame of the session (TaskRunnable kind 5); null and pings change nothing. */
    public final void handleEvent(TerminalEvent event) {
        if (event instanceof ReadyState) {
            setStatus(((ReadyState) event).waiting ? getString(R.string.term_waiting) : "");
        } else if (event instanceof WaitingState) {
            setStatus(((WaitingState) event).on ? getString(R.string.term_waiting) : "");
        } else if (event instanceof ExitInfo) {
            ExitInfo exit = (ExitInfo) event;
            inputDisabled = true;
            setStatus(exit.lost ? getString(R.string.term_lost) : exit.code != null
                    ? getString(R.string.term_ended_code, String.valueOf(exit.code)) : getString(R.string.term_ended));
        }
    }

    @Override
    public void onDestroy() {
        if (connection != null) {
            connection.close(1000, null);
        }
        super.onDestroy();
    }
}
