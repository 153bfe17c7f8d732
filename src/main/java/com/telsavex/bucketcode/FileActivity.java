package com.telsavex.bucketcode;

import app.async.ActionTask;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.List;

import app.actions.BaseActivity;
import app.actions.FileRequest;
import app.actions.FileResultHandler;

import app.devicekey.ViewFactory;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class FileActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    @Override
    public final void loadContent() {
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            return;
        }

        // Sources are checked in a fixed order: bucket first, then project (only without a
        // "git_owner" extra), then git.
        String bucket = getIntent().getStringExtra("bucket");
        if (bucket != null) {
            // Bucket files over 1 MiB (1048576 bytes) show only a notice. A missing "size" extra
            // reads as 0, so such a file is always loaded.
            if (getIntent().getLongExtra("size", 0L) > 1048576L) {
                ViewGroup group = getContainer();
                ViewFactory factory = getUi();
                String fileTooLarge = getString(R.string.file_too_large);

                group.addView(factory.createInfoBlock(null, fileTooLarge, null));
                return;
            }

            BaseActivity.load(
                    this,
                    new FileRequest(0, bucket, path),
                    new FileResultHandler(this, 0)
            );
            return;
        }

        if (!getIntent().hasExtra("git_owner")) {
            String project = getIntent().getStringExtra("project");
            if (project != null) {
                BaseActivity.load(
                        this,
                        new FileRequest(1, project, path),
                        new FileResultHandler(this, 3)
                );
                return;
            }

            return;
        }

        String translateX = getIntent().getStringExtra("git_owner");
        // A "git_owner" extra that is present but null, or a missing "git_name", loads nothing. A
        // missing "git_ref" becomes "".
        if (translateX == null) return;
        String headX = getIntent().getStringExtra("git_name");
        if (headX == null) return;
        String refExtra = getIntent().getStringExtra("git_ref");
        String ref = refExtra != null ? refExtra : "";

        request(
                new ActionTask(translateX, headX, ref, path),
                new FileResultHandler(this, 1),
                new FileResultHandler(this, 2)
        );
    }

    @Override
    public final String buildTitle() {
        String path = getIntent().getStringExtra("path");
        if (path == null) path = "";
        return StringsKt.substringAfterLast(path, '/', path);
    }

    // Shows the text with right-aligned, muted line numbers.
    public final void showLines(String content) {
        List lines = StringsKt.split(content, new char[]{'\n'}, false, 0);

        // The size check means a single-element list is never replaced.
        if (lines.size() > 1 && ((CharSequence) CollectionsKt.last(lines)).length() == 0) {
            lines = CollectionsKt.dropLast(lines, 1);
        }

        int numWidth = String.valueOf(lines.size()).length();

        SpannableStringBuilder sb = new SpannableStringBuilder();
        int muted = getColor(R.color.ink_muted);

        int iIndex = 0;
        for (Object obj : lines) {
            int lineNumber = iIndex + 1;
            if (iIndex < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String line = (String) obj;

            int start = sb.length();
            String numStr = String.valueOf(lineNumber);
            CharSequence padded;
            if (numWidth < 0) {
                throw new IllegalArgumentException("Desired length " + numWidth + " is less than zero.");
            }
            if (numWidth <= numStr.length()) {
                padded = numStr.subSequence(0, numStr.length());
            } else {
                StringBuilder paddedBuilder = new StringBuilder(numWidth);
                int p = 1;
                int pad = numWidth - numStr.length();
                if (1 <= pad) {
                    while (true) {
                        paddedBuilder.append(' ');
                        if (p == pad) break;
                        p++;
                    }
                }
                paddedBuilder.append(numStr);
                padded = paddedBuilder;
            }

            sb.append(padded.toString()).append("  ");
            // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so the muted colour covers only the number and its
            // two spaces, not the text appended after it.
            sb.setSpan(new ForegroundColorSpan(muted), start, sb.length(), 33);
            sb.append(StringsKt.replace(line, "\t", "    ", false)).append('\n');

            iIndex = lineNumber;
        }

        TextView tv = getUi().createTextView(sb, 12.0f, R.color.ink, true);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextIsSelectable(false);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setHorizontallyScrolling(true);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        // -2 is WRAP_CONTENT in both dimensions, so the label keeps its full unwrapped width
        // inside the scroll view.
        scroll.addView(tv, new ViewGroup.LayoutParams(-2, -2));
        getContainer().addView(scroll, spacer(8));
    }
}
