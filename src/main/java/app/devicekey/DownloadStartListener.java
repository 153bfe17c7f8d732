package app.devicekey;

import android.webkit.DownloadListener;

import com.telsavex.bucketcode.R;
import com.telsavex.phone.PanelActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * No download is performed. A message is shown instead, naming the tile's title when a tile is
 * open.
 */
public final class DownloadStartListener implements DownloadListener {
    public final PanelActivity activity;

    public DownloadStartListener(PanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String str, String str2, String str3, String str4, long j) {
        PanelActivity passthroughActivity = this.activity;
        String msg2;
        if (passthroughActivity.tile != null) {
            msg2 = passthroughActivity.getString(R.string.no_download_tile, passthroughActivity.tileTitle);
        } else {
            msg2 = passthroughActivity.getString(R.string.no_download);
        }
        Intrinsics.checkNotNull(msg2);
        passthroughActivity.showMessage(msg2);
    }
}
