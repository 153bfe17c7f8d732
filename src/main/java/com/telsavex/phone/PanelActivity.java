/*
 * Hosts a WebView panel for one saved server, looked up in the "servers" preferences under "s."
 * plus the id from the "server" extra; the activity finishes when that entry is missing or fails
 * to parse. onCreate configures the WebView and lays a cover FrameLayout over it, then calls
 * loadServer. loadServer shows a connecting message on the cover and starts one of two background
 * jobs, chosen by whether a "tile" extra was given. showError puts a message and retry button on
 * the cover instead. The public fields are shared with helper objects built with this activity,
 * such as the web and chrome clients and the panel actions.
 */
package com.telsavex.phone;

import app.actions.ActionRunnable;
import app.async.StateTask;
import app.collections.AppSupport;
import app.devicekey.BaseActivity;
import app.devicekey.ButtonStyle;
import app.devicekey.CookieChain;
import app.devicekey.DownloadStartListener;
import app.devicekey.PanelAction;
import app.devicekey.PanelChromeClient;
import app.devicekey.PanelLoadResult;
import app.devicekey.PanelLongClickListener;
import app.devicekey.PanelWebViewClient;
import app.devicekey.RelayManager;
import app.devicekey.Server;
import app.relay.Address;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telsavex.bucketcode.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

/**
 * WebView panel for one saved server, with a cover view for the loading and error states.
 */
public final class PanelActivity extends BaseActivity {
    // Read by the panel helper classes when they start; it holds nothing.
    public static int defaultFlag;

    /**
     * Stays null if onCreate finishes early, which is why onBackPressed and onDestroy check for
     * null.
     */
    public WebView web;
    /**
     * Sits above the WebView in the same container, so while visible it hides the page; showError
     * and loadServer each rebuild its children.
     */
    public FrameLayout cover;
    public String serverId;
    /**
     * Null when the intent has no "tile" extra; that case picks the server label as toolbar title
     * and the StateTask path in loadServer.
     */
    public String tile;
    /**
     * Stays empty rather than null when the matching extra is absent.
     */
    public String tileTitle = "";
    public String tileGroup = "";
    public boolean paused, loaded;
    public List<String> ownAddresses = CollectionsKt.emptyList();
    /**
     * Replaced in onCreate by the distinct non-empty pins of the server's addresses; pins "a", "",
     * "a" give {"a"}.
     */
    public Set<String> pinnedFingerprints = SetsKt.emptySet();

    /**
     * Sets the session cookies for url, adding one relay cookie when withRelayCookie is true. Only
     * the first cookie is set here; CookieChain gets index 0, the full list and the completion as
     * that call's callback.
     */
    public static void setCookies(String url, List<String> sessionCookies, boolean withRelayCookie,
                                  Function0 completion) {
        CookieManager cookieManager = CookieManager.getInstance();
        // The relay cookie, if any, goes last, so two session cookies plus the relay cookie give
        // three entries with the relay one at index 2.
        ArrayList<String> cookies = new ArrayList(CollectionsKt.plus(sessionCookies, withRelayCookie
                ? AppSupport.singletonOf("bcrelay=" + RelayManager.randomId
                + "; Path=/; HttpOnly; SameSite=Strict")
                : CollectionsKt.emptyList()));
        // With nothing to set, completion runs at once on this thread; without this guard
        // cookies.get(0) would throw.
        if (cookies.size() == 0) { completion.invoke(); return; }
        cookieManager.setCookie(url, cookies.get(0), new CookieChain(0, cookies, completion, cookieManager, url));
    }

    /**
     * Replaces any connecting message on the cover with this message and a retry button wired to a
     * PanelAction, then shows the cover over the page.
     */
    public void showError(String message) {
        cover.removeAllViews();
        cover.setBackgroundColor(getColor(R.color.bg));
        LinearLayout content = getUi().createInfoBlock(null, message, getUi().createButton(
                getString(R.string.retry), R.drawable.ic_retry, ButtonStyle.PRIMARY,
                new PanelAction(this, 2)));
        cover.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cover.setVisibility(View.VISIBLE);
    }

    public void loadServer() {
        SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("servers", Context.MODE_PRIVATE);
        // A missing key yields null, which is handled like a parse failure below.
        String json = prefs.getString("s." + serverId, null);
        Server server = null;
        if (json != null) {
            try {
                server = AppSupport.parseServer(json);
            } catch (Exception ignored) {
            }
        }
        // A missing or unreadable server closes the activity instead of showing an error.
        if (server == null) { finish(); return; }
        String connectingMsg = getString(R.string.connecting_to, server.getLabel());
        cover.removeAllViews();
        cover.setBackgroundColor(getColor(R.color.bg));
        LinearLayout content =
                getUi().createInfoBlock(null, connectingMsg, getUi().createProgressBar());
        // Full width, wrapped height and centred, so the block sits in the middle of the cover.
        cover.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cover.setVisibility(View.VISIBLE);

        if (tile == null) {
            runInBackground(new PanelAction(this, 3), new StateTask(8, this));
        } else if (tile != null) {
            // With a tile, the tile is handed to the background job and its result goes to
            // PanelLoadResult.
            runInBackground(new ActionRunnable(18, this, tile), new PanelLoadResult(this, false));
        }
    }

    /**
     * Back first walks the WebView history and leaves the activity only when there is nothing to
     * go back to.
     */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: serverId and the server check come first, and loadServer runs last because it
     * needs serverId and cover set and rereads the server itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("server");
        if (id == null) { finish(); return; }
        serverId = id;
        SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("servers", Context.MODE_PRIVATE);
        String json = prefs.getString("s." + serverId, null);
        Server server = null;
        if (json != null) {
            try {
                server = AppSupport.parseServer(json);
            } catch (Exception ignored) {
            }
        }
        if (server == null) { finish(); return; }
        tile = getIntent().getStringExtra("tile");
        String title = getIntent().getStringExtra("tileTitle");
        tileTitle = title != null ? title : "";
        String group = getIntent().getStringExtra("tileGroup");
        tileGroup = group != null ? group : "";
        ArrayList<String> addressPins = new ArrayList<>();
        for (Address address : server.addresses) addressPins.add(address.pin);
        ArrayList<String> nonEmptyPins = new ArrayList<>();
        // Empty pins are dropped, so pinnedFingerprints never holds an empty string.
        for (String pin : addressPins) if (pin.length() > 0) nonEmptyPins.add(pin);
        pinnedFingerprints = CollectionsKt.toSet(nonEmptyPins);

        // Long clicks are swallowed and haptic feedback is off for the page.
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.bg));
        web.setLongClickable(false);
        web.setHapticFeedbackEnabled(false);
        web.setOnLongClickListener(new PanelLongClickListener());
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage stay on; file and content access, mixed content, extra
        // windows, caching and geolocation are all turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are accepted, but third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new PanelWebViewClient(this));
        web.setWebChromeClient(new PanelChromeClient());
        web.setDownloadListener(new DownloadStartListener(this));

        // Cover view shown during loading / error states
        cover = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView, so the cover draws on top of it.
        container.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        String toolbarTitle = tile != null ? tileTitle : server.getLabel();
        View toolbar = getUi().createToolbar(toolbarTitle, new PanelAction(this, 0),
                getUi().createIconButton(R.drawable.ic_retry, getString(R.string.reload),
                        new PanelAction(this, 1)));
        root.addView(toolbar);
        // Zero height with weight 1 makes the container fill whatever space the toolbar leaves.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        show(root);

        loadServer();
    }

    @Override
    public void onDestroy() {
        if (web != null) {
            // The true argument also clears disk cache files, not only memory, before the WebView
            // is destroyed.
            web.clearCache(true);
            web.destroy();
        }
        super.onDestroy();
    }

}
