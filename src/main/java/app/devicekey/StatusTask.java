package app.devicekey;

import android.content.Intent;
import android.content.SharedPreferences;

import com.telsavex.phone.EventsJob;
import com.telsavex.phone.PanelActivity;
import com.telsavex.phone.StatusActivity;

import app.text.StringFormatter;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.messaging.PinStore;
import app.messaging.TokenStore;

import app.pairing.PairingUtils;

import app.relay.ServerApi;

import app.util.AppUtils;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.security.KeyStore;
import java.util.ArrayList;

/**
 * Dispatch by kind: 0 finishes the screen, 1 unpairs and returns a Boolean, 2 refreshes, 3 syncs,
 * 4 refreshes the device and 5 opens the panel. Any other kind refreshes only while the window has
 * focus.
 */
public final class StatusTask implements Function0 {
    public final int kind;
    public final StatusActivity activity;

    public StatusTask(StatusActivity statusActivity, int i5) {
        this.kind = i5;
        this.activity = statusActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                StatusActivity statusActivity = this.activity;
                int i5 = StatusActivity.defaultFlag;
                statusActivity.finish();
                break;
            case 1:
                StatusActivity statusActivity2 = this.activity;
                int i6 = StatusActivity.defaultFlag;
                RelayManager relayManager = RelayManager.INSTANCE;
                String str = statusActivity2.id;
                if (str == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                // Returned unchanged when no server or no token is stored for this id.
                boolean unpaired = true;
                TokenStore tokenStore = new TokenStore(statusActivity2, 1);
                Server server = tokenStore.getEntry(str);
                if (server != null) {
                    String token = tokenStore.getDecryptedValue(str);
                    if (token != null) {
                        String address = null;
                        // A failed lookup is treated the same as having no address.
                        try {
                            address = (String) relayManager.resolveServer(statusActivity2, str).getSecond();
                        } catch (Exception e) {
                        }
                        // When no address resolves, the result is false, but the local cleanup
                        // below still runs.
                        if (address == null) {
                            unpaired = false;
                        } else {
                            // Try the direct unpair request first; on failure fall back to ServerApi.probeRemote.
                            boolean sent = false;
                            // Any exception from the request or from parsing its response counts
                            // as failure and triggers the second attempt.
                            try {
                                ServerApi serverApi = RelayManager.settings;
                                String base = server.base;
                                PinStore addressList = server.getAddressList();
                                String url = StringFormatter.concat(StringsKt.trimEnd(address, '/'), base, "/unpair");
                                PairingUtils.parseResponse(serverApi.request("POST", url, addressList, token, new byte[0], "application/json", 5000, "application/json", false));
                                sent = true;
                            } catch (Exception e) {
                            }
                            if (!sent) {
                                Boolean result;
                                try {
                                    ServerApi serverApi = RelayManager.settings;
                                    // discoverAddress may return null, in which case the address
                                    // resolved above is used.
                                    String localAddress = relayManager.discoverAddress(statusActivity2, server);
                                    result = serverApi.probeRemote(localAddress == null ? address : localAddress, server.base, server.getAddressList(), token);
                                } catch (Exception e) {
                                    result = null;
                                }
                                unpaired = Intrinsics.areEqual(result, Boolean.TRUE);
                            }
                        }
                    }
                    // From here on, local state is cleared whenever the server record exists,
                    // whatever the remote outcome. The lock guards the shared connections map.
                    synchronized (relayManager) {
                        PhoneSession connection = (PhoneSession) RelayManager.sessions.remove(str);
                        if (connection != null) {
                            connection.reset();
                        }
                    }
                    // Key deletion errors are ignored, so the stored preferences are still
                    // removed.
                    try {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        keyStore.deleteEntry("phone-device.".concat(str));
                    } catch (Exception e) {
                    }
                    // Removing the s., t. and p. entries and rewriting ids share one editor, so
                    // they are committed together. commit() writes synchronously.
                    synchronized (tokenStore) {
                        SharedPreferences.Editor editor = tokenStore.prefs.edit().remove("s.".concat(str)).remove("t.".concat(str)).remove("p.".concat(str));
                        ArrayList ids = tokenStore.getIds();
                        ArrayList remaining = new ArrayList();
                        int size = ids.size();
                        for (int i = 0; i < size; i++) {
                            Object o = ids.get(i);
                            // Drops every copy of this id, including duplicates.
                            if (!Intrinsics.areEqual((String) o, str)) {
                                remaining.add(o);
                            }
                        }
                        editor.putString("ids", CollectionsKt.joinToString(remaining, " ", "", "", -1, "...", null)).commit();
                    }
                }
                return Boolean.valueOf(unpaired);
            case 2:
                StatusActivity statusActivity3 = this.activity;
                int i7 = StatusActivity.defaultFlag;
                statusActivity3.requestRefresh();
                break;
            case 3:
                StatusActivity statusActivity4 = this.activity;
                int i8 = StatusActivity.defaultFlag;
                int i9 = EventsJob.noFlags;
                String str2 = statusActivity4.id;
                if (str2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                return PairingUtils.syncServer(statusActivity4, str2);
            case 4:
                StatusActivity statusActivity5 = this.activity;
                String str3 = statusActivity5.id;
                if (str3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                return AppUtils.refreshDevice(statusActivity5, str3);
            case 5:
                StatusActivity statusActivity6 = this.activity;
                String str4 = statusActivity6.id;
                if (str4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                Intent putExtra = new Intent(statusActivity6, (Class<?>) PanelActivity.class).putExtra("server", str4);
                Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
                statusActivity6.startActivity(putExtra);
                break;
            default:
                StatusActivity statusActivity7 = this.activity;
                int i10 = StatusActivity.defaultFlag;
                // Refreshes only while the window has focus, and otherwise does nothing.
                if (statusActivity7.hasWindowFocus()) {
                    statusActivity7.requestRefresh();
                    break;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
