/*
 * Handles download requests from the panel's web view by refusing them and showing a message
 * instead of downloading.
 */
package app.devicekey;

import android.webkit.DownloadListener;

import com.telsavex.bucketcode.R;
import com.telsavex.phone.PanelActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadStartListener implements DownloadListener {
    public final PanelActivity activity;

    public DownloadStartListener(PanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        PanelActivity activity = this.activity;
        String message;
        // When a tile is open, the message names it through tileTitle; otherwise the generic
        // no-download text is shown.
        if (activity.tile != null) {
            message = activity.getString(R.string.no_download_tile, activity.tileTitle);
        } else {
            message = activity.getString(R.string.no_download);
        }
        Intrinsics.checkNotNull(message);
        activity.showMessage(message);
    }
}
