/*
 * Drives a PanelActivity's WebView. It hides the activity's cover once a page finishes, refuses
 * client certificates, reacts to a tile-ended 401 on the main frame, accepts TLS errors only for
 * pinned certificates, and decides which links stay in the WebView. Each callback reads and writes
 * the activity's fields directly: tile, loaded, paused, ownAddresses, pinnedFingerprints and
 * cover. A URL at an own address always loads in place. While a tile is set, a foreign https page
 * can also load when one of its query values links back to an own address, and this sets paused so
 * that later https pages keep loading. Other http and https links go to an external app, and other
 * schemes are blocked.
 */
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

public final class PanelWebViewClient extends WebViewClient {
    public final PanelActivity activity;

    public PanelWebViewClient(PanelActivity panelActivity) {
        this.activity = panelActivity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // Throws if the activity has not yet assigned its cover view.
        View cover = this.activity.cover;
        if (cover == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cover");
            throw null;
        }
        // GONE rather than INVISIBLE, so the cover also stops taking layout space.
        cover.setVisibility(View.GONE);
    }

    @Override
    public final void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Cancelling means no client certificate is offered to the server.
        request.cancel();
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        Object match;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(response, "response");
        PanelActivity activity = this.activity;
        // Only main-frame errors while a tile is set are handled. Subresource failures and
        // sessions without a tile are ignored.
        if (activity.tile == null || !request.isForMainFrame()) {
            return;
        }
        Map<String, String> responseHeaders = response.getResponseHeaders();
        String headerValue = null;
        if (responseHeaders != null) {
            // Header names are matched without regard to case. The first matching entry wins, and
            // with no match the value stays null.
            Iterator entries = responseHeaders.entrySet().iterator();
            while (true) {
                if (!entries.hasNext()) {
                    match = null;
                    break;
                } else {
                    match = entries.next();
                    if (StringsKt.equals((String) ((Map.Entry) match).getKey(), "X-RePortico", true)) {
                        break;
                    }
                }
            }
            Map.Entry entry = (Map.Entry) match;
            if (entry != null) {
                headerValue = (String) entry.getValue();
            }
        }
        // Only status 401 is acted on. The marker is trimmed and lowercased first, so " Tile-Ended
        // " matches "tile-ended".
        if (response.getStatusCode() == 401) {
            String marker = headerValue;
            if (headerValue == null) {
                marker = "";
            }
            String trimmed = StringsKt.trim((CharSequence) marker).toString();
            String normalized = trimmed.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
            if (normalized.equals("tile-ended")) {
                // loaded acts as a one-shot guard. The first tile-ended response sets it and
                // reruns the load in the background with ActionRunnable 18 and a PanelLoadResult.
                // Any later one shows the tile_ended error instead.
                if (!activity.loaded) {
                    activity.loaded = true;
                    String tile = activity.tile;
                    if (tile != null) {
                        activity.runInBackground(new ActionRunnable(18, activity, tile), new PanelLoadResult(activity, true));
                        return;
                    }
                    return;
                }
                String message = activity.getString(R.string.tile_ended);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                activity.showError(message);
            }
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(handler, "handler");
            Intrinsics.checkNotNullParameter(error, "error");
            SslCertificate certificate = error.getCertificate();
            byte[] certBytes = null;
            if (certificate != null) {
                Certificate x509Certificate;
                // From API 29 the certificate is DER-encoded through getX509Certificate. Older
                // versions, or a null result there, fall back to the bytes stored under the
                // "x509-certificate" key of SslCertificate.saveState.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (x509Certificate = certificate.getX509Certificate()) != null) {
                    certBytes = x509Certificate.getEncoded();
                } else {
                    Bundle savedState = SslCertificate.saveState(certificate);
                    if (savedState != null) {
                        certBytes = savedState.getByteArray("x509-certificate");
                    }
                }
            }
            PanelActivity activity = this.activity;
            // Proceed only when the certificate's SHA-256 fingerprint is among the pinned ones
            if (certBytes != null) {
                Set<String> pinnedFingerprints = activity.pinnedFingerprints;
                // A SHA-256 digest is 32 bytes, so its URL-safe Base64 text without padding is
                // always 43 characters. Entries in the pinned set must use this same form to
                // match.
                String fingerprint = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(certBytes));
                Intrinsics.checkNotNullExpressionValue(fingerprint, "encodeToString(...)");
                if (pinnedFingerprints.contains(fingerprint)) {
                    handler.proceed();
                    return;
                }
            }
            // Missing certificate bytes and an unpinned fingerprint both cancel the load and show
            // err_certificate.
            handler.cancel();
            String message = activity.getString(R.string.err_certificate);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            activity.showError(message);
        } catch (Throwable throwable) {
            // Checked exceptions, such as a failed certificate encoding or a missing digest
            // algorithm, are rethrown unchecked through sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    @Override 
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        PanelActivity activity = this.activity;
        // A URL at an own address always loads in place, and a main-frame visit there also clears
        // paused.
        if (PairingUtils.containsAddress(url, activity.ownAddresses)) {
            if (request.isForMainFrame()) {
                activity.paused = false;
            }
            return false;
        }
        if (activity.tile != null && request.isForMainFrame()) {
            List<String> ownAddresses = activity.ownAddresses;
            Intrinsics.checkNotNullParameter(ownAddresses, "own");
            URI uri = null;
            // A malformed URL leaves uri null and skips the parameter scan.
            try {
                uri = new URI(url);
            } catch (Exception ignored) {
            }
            if (uri != null) {
                String scheme = uri.getScheme();
                // Only an https URL with a host is scanned, and this scheme check ignores case.
                if (Intrinsics.areEqual(scheme != null ? scheme.toLowerCase(Locale.ROOT) : null, "https") && uri.getHost() != null && !PairingUtils.containsAddress(url, ownAddresses)) {
                    // Collect the query parameters, including those inside the fragment
                    ArrayList queries = new ArrayList();
                    String rawQuery = uri.getRawQuery();
                    if (rawQuery != null) {
                        queries.add(rawQuery);
                    }
                    String rawFragment = uri.getRawFragment();
                    if (rawFragment != null) {
                        // Only the text after the first '?' in the fragment counts, so
                        // "#/cb?a=1&b=2" adds "a=1&b=2".
                        int queryStart = StringsKt.indexOf((CharSequence) rawFragment, '?', 0, false);
                        if (queryStart >= 0) {
                            String fragmentQuery = rawFragment.substring(queryStart + 1);
                            Intrinsics.checkNotNullExpressionValue(fragmentQuery, "substring(...)");
                            queries.add(fragmentQuery);
                        }
                    }
                    ArrayList parameters = new ArrayList();
                    Iterator queryIterator = queries.iterator();
                    while (queryIterator.hasNext()) {
                        // Each query string is split on '&' into name=value parts.
                        CollectionsKt.addAll(parameters, StringsKt.split((String) queryIterator.next(), new char[]{'&'}, false, 0));
                    }
                    if (!parameters.isEmpty()) {
                        Iterator parameterIterator = parameters.iterator();
                        while (parameterIterator.hasNext()) {
                            String parameter = (String) parameterIterator.next();
                            int equalsIndex = StringsKt.indexOf((CharSequence) parameter, '=', 0, false);
                            // A part without '=' has no value and is skipped.
                            if (equalsIndex < 0) {
                                continue;
                            }
                            String value;
                            try {
                                String rawValue = parameter.substring(equalsIndex + 1);
                                Intrinsics.checkNotNullExpressionValue(rawValue, "substring(...)");
                                // URLDecoder throws on a malformed percent escape. Such a value is
                                // skipped, and the scan goes on.
                                String decoded = URLDecoder.decode(rawValue, "UTF-8");
                                Intrinsics.checkNotNullExpressionValue(decoded, "decode(...)");
                                value = StringsKt.trim((CharSequence) decoded).toString();
                            } catch (Exception ignored) {
                                continue;
                            }
                            // Only values that are http or https URLs, in any letter case, are
                            // checked against the own addresses.
                            if (!StringsKt.startsWith(value, "http://", true) && !StringsKt.startsWith(value, "https://", true)) {
                                continue;
                            }
                            // A parameter pointing back to an own address keeps the navigation inside the panel
                            if (PairingUtils.containsAddress(value, ownAddresses)) {
                                // The paused flag set here lets later https main-frame pages load
                                // through the check below, until a visit to an own address clears
                                // it.
                                activity.paused = true;
                                return false;
                            }
                        }
                    }
                }
            }
            if (activity.paused && StringsKt.startsWith(url, "https://", false)) {
                activity.paused = true;
                return false;
            }
        }
        // Other http and https URLs open in an app that handles a browsable VIEW intent. If no
        // such app exists, the exception is dropped and nothing opens. Any other scheme is blocked
        // without opening anything.
        if (StringsKt.startsWith(url, "http://", false) || StringsKt.startsWith(url, "https://", false)) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addCategory("android.intent.category.BROWSABLE"));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
