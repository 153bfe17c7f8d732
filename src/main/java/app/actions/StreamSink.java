package app.actions;

import android.view.View;

import app.io.BaseSink;
import app.io.OutputView;
import app.terminal.InputBuffer;
import kotlin.collections.ArraysKt;

/**
 * The emulator's sink: its replies to the host go as bytes to the result callback (kind 1 sends
 * them), and a screen change redraws the attached view if there is one.
 */
public final class StreamSink extends BaseSink {
    public InputBuffer decoder;
    public OutputView view;
    public final TerminalResultCallback sink;

    public StreamSink(TerminalResultCallback sink) {
        this.sink = sink;
    }

    @Override
    public final void redraw() {
        View view = this.view;
        if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public final void onChunk(int length, byte[] buffer) {
        // Only the first length bytes are valid, and the rest of the buffer may hold old data.
        this.sink.invoke(ArraysKt.copyOfRange(buffer, 0, length));
    }
}
