package app.io;

/**
 * Stand-in for the terminal emulator library's output side (Termux terminal-emulator's
 * TerminalOutput), which no registry here serves. The emulator (app.terminal.InputBuffer) hands
 * it the bytes it must send back to the host, such as answers to status queries, and tells it
 * when the screen changed.
 */
public abstract class BaseSink {
    /** Bytes for the host; only the first count bytes of buf are valid. */
    public abstract void onChunk(int count, byte[] buf);

    /** The screen changed and its view should be drawn again. */
    public abstract void redraw();
}
