package app.io;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import app.terminal.InputBuffer;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Stand-in for the terminal emulator library's view (Termux terminal-view), which no registry
 * here serves: shows the emulator's screen lines in a monospace font with a block cursor, works
 * out how many columns and rows fit (onResize gets them) and hands typed text to onInput.
 * invalidate(), which the sink calls when the screen changed, first copies the lines into the text.
 */
public class OutputView extends TextView {
    public final InputBuffer buffer;
    public final Function1<String, Unit> onInput;
    public final Function2<Integer, Integer, Unit> onResize;
    private final Paint cursor = new Paint();
    private boolean syncing;

    public OutputView(Context context, InputBuffer buffer, Function1<String, Unit> onInput,
                      Function2<Integer, Integer, Unit> onResize) {
        super(context);
        this.buffer = buffer;
        this.onInput = onInput;
        this.onResize = onResize;
        cursor.setColor(0x801E6FD9);
        setTypeface(Typeface.MONOSPACE);
        setTextSize(12f);
        setHorizontallyScrolling(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        invalidate();
    }

    @Override
    public void invalidate() {
        if (buffer != null && !syncing) {
            syncing = true;
            String text = buffer.getText();
            if (!text.contentEquals(getText())) {
                setText(text);
            }
            syncing = false;
        }
        super.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float charWidth = getPaint().measureText("M");
        int cols = Math.max(1, (int) ((w - getPaddingLeft() - getPaddingRight()) / Math.max(1f, charWidth)));
        int rows = Math.max(1, (h - getPaddingTop() - getPaddingBottom()) / Math.max(1, getLineHeight()));
        buffer.resize(cols, rows);
        invalidate();
        onResize.invoke(cols, rows);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float charWidth = getPaint().measureText("M");
        float left = getPaddingLeft() + Math.min(buffer.cursorCol, buffer.cols - 1) * charWidth;
        float top = getPaddingTop() + buffer.cursorRow * getLineHeight();
        canvas.drawRect(left, top, left + charWidth, top + getLineHeight(), cursor);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                onInput.invoke(text.toString());
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                for (int i = 0; i < Math.max(1, beforeLength); i++) {
                    onInput.invoke("\u007f");
                }
                return true;
            }
        };
    }

    /** Enter sends CR, Delete sends DEL, other keys their character. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int ch = event.getUnicodeChar();
        String text = keyCode == KeyEvent.KEYCODE_ENTER ? "\r" : keyCode == KeyEvent.KEYCODE_DEL ? "\u007f"
                : ch != 0 ? String.valueOf((char) ch) : null;
        // Keys with no character, such as the arrow and function keys, go to TextView and send
        // nothing to the host. Termux's view turns them into escape sequences that follow the
        // cursor-keys mode.
        if (text == null) {
            return super.onKeyDown(keyCode, event);
        }
        onInput.invoke(text);
        return true;
    }
}
