/*
 * Sets a list of cookies on one URL strictly in sequence. Each instance is the completion callback
 * for the cookie at its index, and when called it sets the next cookie with a new instance as that
 * cookie's callback. onDone runs once, after the callback for the last cookie.
 */
package app.devicekey;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

/** Sets the cookies one after another, then runs the final action. */
public final class CookieChain implements ValueCallback {
    public final int index;
    public final ArrayList cookies;
    public final Function0 onDone;
    public final CookieManager cookieManager;
    public final String url;

    public CookieChain(int index, ArrayList cookies, Function0 onDone, CookieManager cookieManager, String url) {
        this.index = index;
        this.cookies = cookies;
        this.onDone = onDone;
        this.cookieManager = cookieManager;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(Object result) {
        Boolean cookieSet = (Boolean) result;
        int nextIndex = this.index + 1;
        ArrayList cookies = this.cookies;
        // Example: with three cookies, the callback for index 2 gets nextIndex 3, which equals the
        // size, so it runs onDone instead of setting another cookie.
        if (nextIndex == cookies.size()) {
            this.onDone.invoke();
        } else {
            this.cookieManager.setCookie(this.url, (String) cookies.get(nextIndex), new CookieChain(nextIndex, cookies, this.onDone, this.cookieManager, this.url));
        }
    }
}
