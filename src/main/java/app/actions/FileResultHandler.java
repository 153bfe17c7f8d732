/*
 * Consumes the result of a file load for FileActivity and draws it into the activity's container,
 * with kind choosing the input type. Kind 0 classifies raw bytes as text, picture or
 * open-in-browser and renders them accordingly. Kind 1 turns a Throwable into a message, kind 2
 * shows a GitFile's text or a notice, and any other kind shows a FileText's text. Every branch
 * except kind 1 returns Unit.
 */
package app.actions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.notify.support.AppUtils;
import app.relay.ContentKind;
import app.relay.FileText;
import app.relay.GitFile;
import app.relay.NamedBytes;
import com.telsavex.bucketcode.FileActivity;
import com.telsavex.bucketcode.R;

import java.nio.ByteBuffer;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class FileResultHandler implements Function1 {

    public final FileActivity activity;

    /**
     * 0 raw bytes, 1 error, 2 GitFile, any other value FileText.
     */
    public final int kind;

    public FileResultHandler(
        FileActivity activity,
        int kind
    ) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(
            Object input
    ) {
        return switch(kind) {
            case 0 -> {
                Intrinsics.checkNotNullParameter((NamedBytes) input, "blob");
                NamedBytes blob = (NamedBytes) input;
                // Parameters after ';' are dropped and the type is lowercased, so "Image/PNG;
                // charset=x" becomes "image/png"; a name with no ';' is used whole.
                String header = StringsKt.trim((CharSequence) StringsKt.substringBefore(blob.name, ';', blob.name)).toString();
                Locale locale = Locale.ROOT;
                String mimeType = header.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(mimeType, "toLowerCase(...)");
                byte[] bytes = blob.bytes;
                // Starts at BROWSER, which is the outcome for non-image content over 1048576 bytes
                // and for bytes that fail the text checks.
                ContentKind contentKind = ContentKind.BROWSER;
                // Listed image types become pictures whatever their size; the 1 MiB limit applies
                // only to the other types.
                if (!SetsKt.setOf(new String[]{"image/png", "image/jpeg", "image/gif", "image/webp", "image/bmp"}).contains(mimeType)) {
                    if (bytes.length <= 1048576) {
                        if (StringsKt.startsWith(mimeType, "text/", false) || mimeType.equals("application/json") || mimeType.equals("application/xml")) {
                            contentKind = ContentKind.TEXT;
                        } else {
                            // Content with a NUL byte is binary; otherwise it is text only if it decodes as UTF-8.
                            boolean hasNul = false;
                            for (byte value : bytes) {
                                if (value == 0) {
                                    hasNul = true;
                                    break;
                                }
                            }
                            if (!hasNul) {
                                try {
                                    // A new decoder reports malformed input by throwing, so any
                                    // invalid sequence leaves the kind at BROWSER; an empty array
                                    // has no NUL and decodes, so it counts as text.
                                    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
                                    contentKind = ContentKind.TEXT;
                                } catch (Exception malformed) {
                                }
                            }
                        }
                    }
                } else {
                    contentKind = ContentKind.PICTURE;
                }
                // Ordinals: 0 = text, 1 = picture, 2 = open in browser.
                switch (contentKind.ordinal()) {
                    case 0:
                        // Text is decoded as UTF-8 even when the header named another charset.
                        this.activity.showLines(new String(bytes, Charsets.UTF_8));
                        break;
                    case 1:
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        // Bytes labelled as an image that BitmapFactory cannot decode fall back to
                        // the same browser notice as the browser case below.
                        if (bitmap == null) {
                            this.activity.getContainer().addView(this.activity.getUi().createInfoBlock(null, this.activity.getString(R.string.file_in_browser), null));
                        } else {
                            ViewGroup container = this.activity.getContainer();
                            final ImageView imageView = new ImageView(this.activity);
                            imageView.setImageBitmap(bitmap);
                            // adjustViewBounds lets the view resize to keep the bitmap's aspect
                            // ratio.
                            imageView.setAdjustViewBounds(true);
                            container.addView(imageView, this.activity.spacer(8));
                        }
                        break;
                    case 2:
                        this.activity.getContainer().addView(this.activity.getUi().createInfoBlock(null, this.activity.getString(R.string.file_in_browser), null));
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                yield Unit.INSTANCE;
            }
            case 1 -> {
                Intrinsics.checkNotNullParameter((Throwable) input, "it");
                // This kind returns the message text, not Unit.
                yield AppUtils.getGitErrorMessage(this.activity, (Throwable) input);
            }
            case 2 -> {
                Intrinsics.checkNotNullParameter((GitFile) input, "f");
                // Size is checked before the binary flag, so a file that is both shows the
                // too-large notice.
                if (((GitFile) input).tooLarge) {
                    this.activity.getContainer().addView(this.activity.getUi().createInfoBlock(null, this.activity.getString(R.string.file_too_large), null));
                } else if (((GitFile) input).binary) {
                    this.activity.getContainer().addView(this.activity.getUi().createInfoBlock(null, this.activity.getString(R.string.file_in_browser), null));
                } else {
                    this.activity.showLines(((GitFile) input).text);
                }
                yield Unit.INSTANCE;
            }
            default -> {
                Intrinsics.checkNotNullParameter((FileText) input, "f");
                this.activity.showLines(((FileText) input).text);
                yield Unit.INSTANCE;
            }
        };
    }
}
