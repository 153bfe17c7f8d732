package app.devicekey;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsavex.bucketcode.R;
import com.telsavex.phone.PanelActivity;

import app.actions.ActionRunnable;
import app.pairing.PairingUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Page lifecycle, certificate, permission and navigation policy for the panel WebView; all state
 * lives on the owning PanelActivity.
 */
public final class PanelWebViewClient extends WebViewClient {
    public final PanelActivity activity;

    public PanelWebViewClient(PanelActivity panelActivity) {
        this.activity = panelActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(str, "url");
        // Hides the loading cover once any page finishes. Throws if the activity has not yet
        // assigned cover.
        View view = this.activity.cover;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cover");
            throw null;
        }
        // 8 is View.GONE, so the cover also stops taking layout space.
        view.setVisibility(8);
    }

    @Override
    public final void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(clientCertRequest, "request");
        // No client certificate is ever offered; the request continues without one.
        clientCertRequest.cancel();
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        Object value;
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Intrinsics.checkNotNullParameter(webResourceResponse, "response");
        PanelActivity activity = this.activity;
        // Only main-frame errors matter, and only while a tile is set; failing subresources are
        // ignored.
        if (activity.tile == null || !webResourceRequest.isForMainFrame()) {
            return;
        }
        Map<String, String> responseHeaders = webResourceResponse.getResponseHeaders();
        String value2 = null;
        if (responseHeaders != null) {
            // The header name matches case-insensitively, and the first matching entry wins.
            Iterator it = responseHeaders.entrySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    value = null;
                    break;
                } else {
                    value = it.next();
                    if (StringsKt.equals((String) ((Map.Entry) value).getKey(), "X-RePortico", true)) {
                        break;
                    }
                }
            }
            Map.Entry entry = (Map.Entry) value;
            if (entry != null) {
                value2 = (String) entry.getValue();
            }
        }
        // Only a 401 whose X-RePortico value is "tile-ended" (trimmed, any case) is handled; other
        // errors are left to the page.
        if (webResourceResponse.getStatusCode() == 401) {
            String str = value2;
            if (value2 == null) {
                str = "";
            }
            String obj = StringsKt.trim((CharSequence) str).toString();
            String lowerCase = obj.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (lowerCase.equals("tile-ended")) {
                // The first "tile-ended" triggers one background reload and sets loaded so it
                // cannot repeat. A later one shows the error instead.
                if (!activity.loaded) {
                    activity.loaded = true;
                    String str2 = activity.tile;
                    if (str2 != null) {
                        activity.runInBackground(new ActionRunnable(18, activity, str2), new PanelLoadResult(activity, true));
                        return;
                    }
                    return;
                }
                String string = activity.getString(R.string.tile_ended);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                activity.showError(string);
            }
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        try {
            Intrinsics.checkNotNullParameter(webView, "view");
            Intrinsics.checkNotNullParameter(sslErrorHandler, "handler");
            Intrinsics.checkNotNullParameter(sslError, "error");
            int flag = PanelActivity.defaultFlag;
            // Both paths below produce the DER encoding. API 29+ exposes the X509Certificate
            // directly; older releases only carry it in the saved-state bundle.
            SslCertificate certificate = sslError.getCertificate();
            byte[] bArr2 = null;
            if (certificate != null) {
                Certificate x509Certificate;
                if (Build.VERSION.SDK_INT >= 29 && (x509Certificate = certificate.getX509Certificate()) != null) {
                    bArr2 = x509Certificate.getEncoded();
                } else {
                    Bundle saveState = SslCertificate.saveState(certificate);
                    if (saveState != null) {
                        bArr2 = saveState.getByteArray("x509-certificate");
                    }
                }
            }
            PanelActivity activity = this.activity;
            // Proceed only when the certificate's SHA-256 fingerprint is among the pinned ones
            if (bArr2 != null) {
                Set<String> set = activity.nonEmptyTiles;
                // SHA-256 gives 32 bytes, which are 43 chars in unpadded URL-safe Base64. The
                // match is exact and case-sensitive, so pinned entries must use that same form.
                String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bArr2));
                Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
                if (set.contains(encodeToString)) {
                    sslErrorHandler.proceed();
                    return;
                }
            }
            // Cancel when there are no certificate bytes or the fingerprint is not in the set; the
            // user sees the certificate error.
            sslErrorHandler.cancel();
            String string = activity.getString(R.string.err_certificate);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            activity.showError(string);
        } catch (Throwable throwable) {
            // Rethrows checked exceptions from MessageDigest or getEncoded without declaring them.
            throw sneakyThrow(throwable);
        }
    }

    @Override 
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        String uri = webResourceRequest.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
        PanelActivity activity = this.activity;
        // Own addresses always load inside. A main-frame one also clears paused.
        if (PairingUtils.containsAddress(uri, activity.pendingCookies)) {
            if (webResourceRequest.isForMainFrame()) {
                activity.paused = false;
            }
            return false;
        }
        if (activity.tile != null && webResourceRequest.isForMainFrame()) {
            List<String> list = activity.pendingCookies;
            Intrinsics.checkNotNullParameter(list, "own");
            URI uri2 = null;
            // A malformed URL leaves uri2 null and skips the parameter scan.
            try {
                uri2 = new URI(uri);
            } catch (Exception unused) {
            }
            if (uri2 != null) {
                String scheme = uri2.getScheme();
                // Only external https URLs with a host are scanned for parameters.
                if (Intrinsics.areEqual(scheme != null ? scheme.toLowerCase(Locale.ROOT) : null, "https") && uri2.getHost() != null && !PairingUtils.containsAddress(uri, list)) {
                    // Collect the query parameters, including those inside the fragment
                    ArrayList arrayList = new ArrayList();
                    String rawQuery = uri2.getRawQuery();
                    if (rawQuery != null) {
                        arrayList.add(rawQuery);
                    }
                    String rawFragment = uri2.getRawFragment();
                    if (rawFragment != null) {
                        // Only the part after the first '?' inside the fragment is treated as a
                        // query.
                        int indexOfChar = StringsKt.indexOf((CharSequence) rawFragment, '?', 0, false);
                        if (indexOfChar >= 0) {
                            String substring = rawFragment.substring(indexOfChar + 1);
                            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                            arrayList.add(substring);
                        }
                    }
                    ArrayList arrayList2 = new ArrayList();
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        CollectionsKt.addAll(arrayList2, StringsKt.split((String) it.next(), new char[]{'&'}, false, 0));
                    }
                    if (!arrayList2.isEmpty()) {
                        Iterator it2 = arrayList2.iterator();
                        while (it2.hasNext()) {
                            String parameter = (String) it2.next();
                            int indexOfChar2 = StringsKt.indexOf((CharSequence) parameter, '=', 0, false);
                            // Parameters without '=' carry no value and are skipped.
                            if (indexOfChar2 < 0) {
                                continue;
                            }
                            String obj;
                            try {
                                String substring2 = parameter.substring(indexOfChar2 + 1);
                                Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                                // URLDecoder turns '+' into a space, and a bad escape throws; such
                                // parameters are skipped.
                                String decode = URLDecoder.decode(substring2, "UTF-8");
                                Intrinsics.checkNotNullExpressionValue(decode, "decode(...)");
                                obj = StringsKt.trim((CharSequence) decode).toString();
                            } catch (Exception unused2) {
                                continue;
                            }
                            // Only absolute http or https values can point back to an own address.
                            if (!StringsKt.startsWith(obj, "http://", true) && !StringsKt.startsWith(obj, "https://", true)) {
                                continue;
                            }
                            // A parameter pointing back to an own address keeps the navigation inside the panel
                            if (PairingUtils.containsAddress(obj, list)) {
                                activity.paused = true;
                                return false;
                            }
                        }
                    }
                }
            }
            // While paused, later main-frame https navigations also stay in the WebView. This
            // prefix check is case-sensitive, unlike the parameter check.
            if (activity.paused && StringsKt.startsWith(uri, "https://", false)) {
                activity.paused = true;
                return false;
            }
        }
        // Every other http(s) URL, including subframe navigations, goes to an external browser.
        // Other schemes are dropped.
        if (StringsKt.startsWith(uri, "http://", false) || StringsKt.startsWith(uri, "https://", false)) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)).addCategory("android.intent.category.BROWSABLE"));
            } catch (ActivityNotFoundException unused3) {
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
