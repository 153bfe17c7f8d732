/*
 * Shows one file's text from one of three sources chosen from the intent: a bucket object, a
 * project file, or a git repository at a ref. Bucket and project files go through
 * BaseActivity.load with a FileRequest and a FileResultHandler, while git files go through request
 * with an ActionTask and two FileResultHandler modes. showLines turns loaded text into a numbered,
 * monospace, horizontally scrolling view, and the title is the last path segment.
 */
package com.telsavex.bucketcode;

import app.async.ActionTask;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
        // Without a path, nothing is loaded and the container is left as it is.
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            return;
        }

        String bucket = getIntent().getStringExtra("bucket");
        if (bucket != null) {
            // Bucket files over 1 MiB (1048576 bytes) get an info block instead of a load, and a
            // missing size extra reads as 0, so that check passes.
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

        // The git branch is taken only when the git_owner extra exists. Otherwise the project
        // extra is used, and with neither nothing happens. A present git_owner or git_name whose
        // value is null also stops loading.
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

        String owner = getIntent().getStringExtra("git_owner");
        if (owner == null) return;
        String repo = getIntent().getStringExtra("git_name");
        if (repo == null) return;
        String refExtra = getIntent().getStringExtra("git_ref");
        // A missing ref becomes an empty string rather than stopping the load.
        String ref = refExtra != null ? refExtra : "";

        request(
                new ActionTask(owner, repo, ref, path),
                new FileResultHandler(this, 1),
                new FileResultHandler(this, 2)
        );
    }

    @Override
    public final String buildTitle() {
        String path = getIntent().getStringExtra("path");
        if (path == null) path = "";
        // Returns the text after the last '/', or the whole path when it has none, so
        // "src/Main.java" gives "Main.java".
        return StringsKt.substringAfterLast(path, '/', path);
    }

    // Shows the text with right-aligned, muted line numbers.
    public final void showLines(String content) {
        List lines = StringsKt.split(content, new char[]{'\n'}, false, 0);

        // A trailing newline leaves an empty last element, which is dropped so "a\nb\n" shows two
        // lines, not three. A lone empty string stays as one line.
        if (lines.size() > 1 && ((CharSequence) CollectionsKt.last(lines)).length() == 0) {
            lines = CollectionsKt.dropLast(lines, 1);
        }

        // The digit count of the last line number sets the column width, so 120 lines gives a
        // width of 3.
        int numberWidth = String.valueOf(lines.size()).length();

        SpannableStringBuilder text = new SpannableStringBuilder();
        int muted = getColor(R.color.ink_muted);

        int index = 0;
        for (Object item : lines) {
            int lineNumber = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String line = (String) item;

            int start = text.length();
            String number = String.valueOf(lineNumber);
            CharSequence padded;
            if (numberWidth < 0) {
                throw new IllegalArgumentException("Desired length " + numberWidth + " is less than zero.");
            }
            if (numberWidth <= number.length()) {
                padded = number.subSequence(0, number.length());
            } else {
                StringBuilder paddedBuilder = new StringBuilder(numberWidth);
                int spaces = 1;
                int pad = numberWidth - number.length();
                if (1 <= pad) {
                    while (true) {
                        paddedBuilder.append(' ');
                        if (spaces == pad) break;
                        spaces++;
                    }
                }
                paddedBuilder.append(number);
                padded = paddedBuilder;
            }

            text.append(padded.toString()).append("  ");
            // The span is exclusive at both ends, so the muted colour covers only the number and its
            // two spaces, not the text appended after it.
            text.setSpan(new ForegroundColorSpan(muted), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Tabs are expanded to four spaces, and each line ends with a newline, including the
            // last.
            text.append(StringsKt.replace(line, "\t", "    ", false)).append('\n');

            index = lineNumber;
        }

        TextView textView = getUi().createTextView(text, 12.0f, R.color.ink, true);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setTextIsSelectable(false);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setHorizontallyScrolling(true);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        // Wrapping the content in both dimensions lets the label keep its full unwrapped width
        // inside the scroll view.
        scroll.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        getContainer().addView(scroll, spacer(8));
    }
}
