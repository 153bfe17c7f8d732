package app.actions;

import android.view.View;

import app.buffer.InputBuffer;
import app.io.BaseSink;
import app.io.OutputView;

/**
 * Forwards output chunks as text to the result callback and redraws the attached view if there is
 * one.
 */
public final class StreamSink extends BaseSink {
    public InputBuffer decoder;
    public OutputView view;
    public final m4.o scope;
    public final TerminalResultCallback sink;

    public StreamSink(m4.o scope, TerminalResultCallback terminalResultCallback) {
        this.scope = scope;
        this.sink = terminalResultCallback;
    }

    @Override // app.io.BaseSink
    public final void redraw() {
        View view = this.view;
        if (view != null) {
            view.invalidate();
        }
    }

    @Override // app.io.BaseSink
    public final void onChunk(int i, byte[] bArr) {
        // Only the first i bytes are valid, and the rest of the buffer may hold old data.
        this.sink.onText(w3.f_2.J(bArr, 0, i));
    }
}
