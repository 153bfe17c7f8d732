/*
 * Denies every permission request that web content in the WebView makes, without prompting the
 * user.
 */
package app.devicekey;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import kotlin.jvm.internal.Intrinsics;

public final class PanelChromeClient extends WebChromeClient {
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        request.deny();
    }
}
