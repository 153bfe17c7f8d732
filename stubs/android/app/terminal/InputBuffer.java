package app.terminal;

import java.nio.charset.StandardCharsets;

import app.io.BaseSink;

/**
 * Stand-in for the terminal emulator library's screen state (Termux terminal-emulator's
 * TerminalEmulator), which no registry here serves. A small VT100/xterm subset: UTF-8 text,
 * CR, LF, BS and TAB, cursor moves, erase, scroll region, insert and delete, the cursor-keys
 * mode (flag 1) and the status and device reports, which go back to the host through the
 * BaseSink. Colours and text attributes are read and dropped; there is no scrollback.
 */
public final class InputBuffer {
    /** Flag for isEnabled: application cursor keys (DECCKM, ESC [ ? 1 h). */
    public static final int CURSOR_KEYS = 1;

    public final BaseSink sink;
    public int cols;
    public int rows;
    public int cursorRow;
    /** May equal cols after the last column was written: the next character wraps. */
    public int cursorCol;
    private char[][] screen;
    private int flags;
    private int top;
    private int bottom;
    private int savedRow;
    private int savedCol;
    /** 0 text, 1 after ESC, 2 in a CSI sequence, 3 in an OSC string, 4 skip one character. */
    private int state;
    private final StringBuilder params = new StringBuilder();
    private int utf8Left;
    private int utf8Code;

    public InputBuffer(int cols, int rows, BaseSink sink) {
        this.sink = sink;
        resize(cols, rows);
    }

    public boolean isEnabled(int flag) {
        return (flags & flag) != 0;
    }

    /** Feeds the first length bytes of data (the host's output), then asks for a redraw. */
    public void append(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xff;
            if (utf8Left > 0 && (b & 0xc0) == 0x80) {
                utf8Code = (utf8Code << 6) | (b & 0x3f);
                if (--utf8Left == 0) {
                    process(utf8Code);
                }
                continue;
            }
            utf8Left = 0;
            if (b < 0x80) {
                process(b);
            } else if ((b & 0xe0) == 0xc0) {
                utf8Left = 1;
                utf8Code = b & 0x1f;
            } else if ((b & 0xf0) == 0xe0) {
                utf8Left = 2;
                utf8Code = b & 0x0f;
            } else if ((b & 0xf8) == 0xf0) {
                utf8Left = 3;
                utf8Code = b & 0x07;
            } else {
                process(0xfffd);
            }
        }
        sink.redraw();
    }

    /** Keeps the top-left part of the screen; lines above the cursor go first when rows shrink. */
    public void resize(int newCols, int newRows) {
        // Rows are kept and columns cut at the new width. Termux's emulator re-wraps wrapped lines
        // on resize; this stub does not. With no scrollback, rows pushed off the top are lost.
        char[][] next = new char[newRows][newCols];
        int shift = Math.max(0, cursorRow - newRows + 1);
        for (int r = 0; r < newRows; r++) {
            java.util.Arrays.fill(next[r], ' ');
            if (screen != null && r + shift < rows) {
                System.arraycopy(screen[r + shift], 0, next[r], 0, Math.min(cols, newCols));
            }
        }
        screen = next;
        cols = newCols;
        rows = newRows;
        top = 0;
        bottom = newRows - 1;
        cursorRow = Math.min(cursorRow - shift, newRows - 1);
        cursorCol = Math.min(cursorCol, newCols - 1);
    }

    /** The screen lines without trailing blanks, and without the empty lines at the bottom. */
    public String getText() {
        StringBuilder text = new StringBuilder();
        int end = 0;
        for (int r = 0; r < rows; r++) {
            String line = new String(screen[r]).replaceAll(" +$", "");
            if (r > 0) {
                text.append('\n');
            }
            text.append(line);
            if (line.length() > 0 || r == cursorRow) {
                end = text.length();
            }
        }
        return text.substring(0, end);
    }

    private void process(int c) {
        switch (state) {
            case 1:
                escape(c);
                return;
            case 2:
                if (c >= 0x20 && c <= 0x3f) {
                    params.append((char) c);
                } else {
                    state = 0;
                    csi(c);
                }
                return;
            case 3:
                // An OSC string (window title) ends with BEL or ESC \.
                if (c == 7) {
                    state = 0;
                } else if (c == 0x1b) {
                    state = 1;
                }
                return;
            case 4:
                state = 0;
                return;
            default:
                break;
        }
        if (c == 0x1b) {
            state = 1;
        } else if (c == '\r') {
            cursorCol = 0;
        } else if (c == '\n' || c == 0x0b || c == 0x0c) {
            lineFeed();
        } else if (c == '\b') {
            cursorCol = Math.max(0, Math.min(cursorCol, cols - 1) - 1);
        } else if (c == '\t') {
            // Tab stops here are fixed at every 8 columns, and ESC H and CSI g, which set and
            // clear stops in xterm, are ignored. For example, column 13 goes to 16, and column 75
            // on an 80-column screen goes to 79, the last column.
            cursorCol = Math.min(cols - 1, (cursorCol / 8 + 1) * 8);
        } else if (c >= 0x20 && c != 0x7f) {
            // Autowrap is always on here; private mode 7, which turns it off in xterm, is ignored.
            if (cursorCol >= cols) {
                cursorCol = 0;
                lineFeed();
            }
            // Each character takes one cell, so wide CJK characters, which take two cells in xterm
            // and Termux, take one here. Code points above U+FFFF are stored as U+FFFD.
            screen[cursorRow][cursorCol++] = c > 0xffff ? '\ufffd' : (char) c;
        }
    }

    private void escape(int c) {
        state = 0;
        switch (c) {
            case '[':
                params.setLength(0);
                state = 2;
                break;
            case ']':
                state = 3;
                break;
            case '(':
            case ')':
            case '*':
            case '+':
                state = 4;
                break;
            case '7':
                savedRow = cursorRow;
                savedCol = cursorCol;
                break;
            case '8':
                cursorRow = Math.min(savedRow, rows - 1);
                cursorCol = Math.min(savedCol, cols - 1);
                break;
            case 'D':
                lineFeed();
                break;
            case 'E':
                cursorCol = 0;
                lineFeed();
                break;
            case 'M':
                if (cursorRow == top) {
                    scroll(top, -1);
                } else if (cursorRow > 0) {
                    cursorRow--;
                }
                break;
            case 'c':
                flags = 0;
                resize(cols, rows);
                erase(0, 0, rows - 1, cols);
                cursorRow = 0;
                cursorCol = 0;
                break;
            default:
                break;
        }
    }

    private void csi(int command) {
        String text = params.toString();
        boolean privateMode = text.startsWith("?");
        String[] parts = text.replaceAll("[^0-9;]", "").split(";", -1);
        int n = Math.max(1, param(parts, 0, 1));
        int col = Math.min(cursorCol, cols - 1);
        switch (command) {
            case 'A':
                cursorRow = Math.max(cursorRow < top ? 0 : top, cursorRow - n);
                break;
            case 'B':
                cursorRow = Math.min(cursorRow > bottom ? rows - 1 : bottom, cursorRow + n);
                break;
            case 'C':
                cursorCol = Math.min(cols - 1, col + n);
                break;
            case 'D':
                cursorCol = Math.max(0, col - n);
                break;
            case 'E':
                cursorRow = Math.min(rows - 1, cursorRow + n);
                cursorCol = 0;
                break;
            case 'F':
                cursorRow = Math.max(0, cursorRow - n);
                cursorCol = 0;
                break;
            case 'G':
            case '`':
                cursorCol = Math.min(cols - 1, n - 1);
                break;
            case 'd':
                cursorRow = Math.min(rows - 1, n - 1);
                break;
            case 'H':
            case 'f':
                cursorRow = Math.min(rows - 1, Math.max(1, param(parts, 0, 1)) - 1);
                cursorCol = Math.min(cols - 1, Math.max(1, param(parts, 1, 1)) - 1);
                break;
            case 'J': {
                int mode = param(parts, 0, 0);
                if (mode == 0) {
                    erase(cursorRow, col, rows - 1, cols);
                } else if (mode == 1) {
                    erase(0, 0, cursorRow, col + 1);
                } else {
                    // Mode 3 clears only the scrollback in xterm, but here it blanks the whole
                    // screen.
                    erase(0, 0, rows - 1, cols);
                }
                break;
            }
            case 'K': {
                int mode = param(parts, 0, 0);
                int from = mode == 0 ? col : 0;
                int to = mode == 1 ? col + 1 : cols;
                java.util.Arrays.fill(screen[cursorRow], from, to, ' ');
                break;
            }
            case 'L':
                if (cursorRow >= top && cursorRow <= bottom) {
                    for (int i = 0; i < n; i++) {
                        scroll(cursorRow, -1);
                    }
                }
                break;
            case 'M':
                if (cursorRow >= top && cursorRow <= bottom) {
                    for (int i = 0; i < n; i++) {
                        scroll(cursorRow, 1);
                    }
                }
                break;
            case 'P': {
                char[] line = screen[cursorRow];
                int count = Math.min(n, cols - col);
                System.arraycopy(line, col + count, line, col, cols - col - count);
                java.util.Arrays.fill(line, cols - count, cols, ' ');
                break;
            }
            case '@': {
                char[] line = screen[cursorRow];
                int count = Math.min(n, cols - col);
                System.arraycopy(line, col, line, col + count, cols - col - count);
                java.util.Arrays.fill(line, col, col + count, ' ');
                break;
            }
            case 'X':
                java.util.Arrays.fill(screen[cursorRow], col, Math.min(cols, col + n), ' ');
                break;
            case 'S':
                for (int i = 0; i < n; i++) {
                    scroll(top, 1);
                }
                break;
            case 'T':
                for (int i = 0; i < n; i++) {
                    scroll(top, -1);
                }
                break;
            case 'r':
                top = Math.min(rows - 1, Math.max(1, param(parts, 0, 1)) - 1);
                bottom = Math.min(rows - 1, Math.max(1, param(parts, 1, rows)) - 1);
                if (bottom <= top) {
                    top = 0;
                    bottom = rows - 1;
                }
                cursorRow = 0;
                cursorCol = 0;
                break;
            case 's':
                savedRow = cursorRow;
                savedCol = cursorCol;
                break;
            case 'u':
                cursorRow = Math.min(savedRow, rows - 1);
                cursorCol = Math.min(savedCol, cols - 1);
                break;
            case 'h':
            case 'l':
                // Only private modes are read. ANSI modes such as insert mode (4) are ignored, so
                // printed text always overwrites.
                if (privateMode) {
                    for (int i = 0; i < parts.length; i++) {
                        // In xterm, mode 1049 also saves the cursor when set and restores it when
                        // reset; here the cursor stays where it is.
                        int mode = param(parts, i, 0);
                        if (mode == 1) {
                            flags = command == 'h' ? flags | CURSOR_KEYS : flags & ~CURSOR_KEYS;
                        } else if (mode == 47 || mode == 1047 || mode == 1049) {
                            // The alternate screen is the same screen, cleared on the switch.
                            erase(0, 0, rows - 1, cols);
                        }
                    }
                }
                break;
            case 'n':
                if (param(parts, 0, 0) == 6) {
                    reply("\u001b[" + (cursorRow + 1) + ";" + (col + 1) + "R");
                } else if (param(parts, 0, 0) == 5) {
                    reply("\u001b[0n");
                }
                break;
            case 'c':
                reply(text.startsWith(">") ? "\u001b[>0;0;0c" : "\u001b[?1;2c");
                break;
            default:
                break;
        }
    }

    private static int param(String[] parts, int index, int missing) {
        if (index >= parts.length || parts[index].isEmpty()) {
            return missing;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            return missing;
        }
    }

    private void lineFeed() {
        if (cursorRow == bottom) {
            scroll(top, 1);
        } else if (cursorRow < rows - 1) {
            cursorRow++;
        }
    }

    /** Moves the lines from row to the region's bottom up (by 1) or down (by -1) one line. */
    private void scroll(int from, int by) {
        if (by > 0) {
            char[] first = screen[from];
            System.arraycopy(screen, from + 1, screen, from, bottom - from);
            screen[bottom] = first;
            java.util.Arrays.fill(first, ' ');
        } else {
            char[] last = screen[bottom];
            System.arraycopy(screen, from, screen, from + 1, bottom - from);
            screen[from] = last;
            java.util.Arrays.fill(last, ' ');
        }
    }

    /** Blanks from (row1, col1) to (row2, col2), col2 exclusive, as running text. */
    private void erase(int row1, int col1, int row2, int col2) {
        for (int r = row1; r <= row2; r++) {
            java.util.Arrays.fill(screen[r], r == row1 ? col1 : 0, r == row2 ? Math.min(col2, cols) : cols, ' ');
        }
    }

    private void reply(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        sink.onChunk(bytes.length, bytes);
    }
}
