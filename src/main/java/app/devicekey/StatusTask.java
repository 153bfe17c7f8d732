/*
 * Performs one status-screen action chosen by kind: finishing the screen, unpairing, refreshing,
 * syncing, refreshing the device, or opening the panel. Kinds 1, 3, 4 and 5 need the activity's id
 * set, and a null id raises Kotlin's uninitialized-property exception. Unpairing, kind 1, tries to
 * tell the server, then drops the live session, the key store entry and the stored preferences for
 * that id. It returns false only when the server could not be reached or did not confirm.
 */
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

public final class StatusTask implements Function0 {
    public final int kind;
    public final StatusActivity activity;

    public StatusTask(StatusActivity statusActivity, int kind) {
        this.kind = kind;
        this.activity = statusActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                StatusActivity statusActivity = this.activity;
                statusActivity.finish();
                break;
            }
            case 1: {
                StatusActivity statusActivity = this.activity;
                RelayManager relayManager = RelayManager.INSTANCE;
                String serverId = statusActivity.id;
                if (serverId == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                // Starts true, so a missing entry or missing token yields true; when no entry
                // exists nothing below runs.
                boolean unpaired = true;
                TokenStore tokenStore = new TokenStore(statusActivity, 1);
                Server server = tokenStore.getEntry(serverId);
                if (server != null) {
                    String token = tokenStore.getDecryptedValue(serverId);
                    if (token != null) {
                        String address = null;
                        try {
                            // A failed resolve leaves address null instead of aborting the unpair.
                            address = (String) relayManager.resolveServer(statusActivity, serverId).getSecond();
                        } catch (Exception e) {
                        }
                        if (address == null) {
                            // An unreachable server makes the result false, but the local cleanup
                            // below still runs.
                            unpaired = false;
                        } else {
                            // Try the direct unpair request first; on failure fall back to ServerApi.probeRemote.
                            boolean sent = false;
                            try {
                                ServerApi serverApi = RelayManager.serverApi;
                                String base = server.base;
                                PinStore pins = server.getPinStore();
                                String url = StringFormatter.concat(StringsKt.trimEnd(address, '/'), base, "/unpair");
                                // Empty-body POST to the address with trailing slashes dropped
                                // plus base and "/unpair"; any exception from the request or
                                // parseResponse counts as not sent.
                                PairingUtils.parseResponse(serverApi.request("POST", url, pins, token, new byte[0], "application/json", 5000, "application/json", false));
                                sent = true;
                            } catch (Exception e) {
                            }
                            if (!sent) {
                                Boolean result;
                                try {
                                    ServerApi serverApi = RelayManager.serverApi;
                                    // discoverAddress may return null, in which case the address
                                    // resolved above is used.
                                    String localAddress = relayManager.discoverAddress(statusActivity, server);
                                    result = serverApi.probeRemote(localAddress == null ? address : localAddress, server.base, server.getPinStore(), token);
                                } catch (Exception e) {
                                    result = null;
                                }
                                // Only an explicit Boolean.TRUE from probeRemote counts; false,
                                // null or an exception leaves the result false.
                                unpaired = Intrinsics.areEqual(result, Boolean.TRUE);
                            }
                        }
                    }
                    // The static session map is changed under the RelayManager instance's lock,
                    // and any session removed for this id is reset.
                    synchronized (relayManager) {
                        PhoneSession connection = (PhoneSession) RelayManager.sessions.remove(serverId);
                        if (connection != null) {
                            connection.reset();
                        }
                    }
                    try {
                        // Deletes the AndroidKeyStore entry aliased "phone-device." plus the id; a
                        // failure here is ignored so the preference cleanup still runs.
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        keyStore.deleteEntry("phone-device.".concat(serverId));
                    } catch (Exception e) {
                    }
                    synchronized (tokenStore) {
                        // Removes the s., t. and p. keys for this id; t. holds the encrypted token
                        // that StatusSendTask reads.
                        SharedPreferences.Editor editor = tokenStore.prefs.edit().remove("s.".concat(serverId)).remove("t.".concat(serverId)).remove("p.".concat(serverId));
                        ArrayList ids = tokenStore.getIds();
                        ArrayList remaining = new ArrayList();
                        int size = ids.size();
                        for (int i = 0; i < size; i++) {
                            Object id = ids.get(i);
                            if (!Intrinsics.areEqual((String) id, serverId)) {
                                remaining.add(id);
                            }
                        }
                        // Surviving ids are joined with single spaces, and limit -1 means no
                        // truncation: removing b from a, b, c stores "a c". commit writes
                        // synchronously.
                        editor.putString("ids", CollectionsKt.joinToString(remaining, " ", "", "", -1, "...", null)).commit();
                    }
                }
                return Boolean.valueOf(unpaired);
            }
            case 2: {
                StatusActivity statusActivity = this.activity;
                statusActivity.requestRefresh();
                break;
            }
            case 3: {
                StatusActivity statusActivity = this.activity;
                String serverId = statusActivity.id;
                if (serverId == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                // Returns PairingUtils.syncServer's result instead of Unit, as kinds 1 and 4 also
                // return their own results.
                return PairingUtils.syncServer(statusActivity, serverId);
            }
            case 4: {
                StatusActivity statusActivity = this.activity;
                String serverId = statusActivity.id;
                if (serverId == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                return AppUtils.refreshDevice(statusActivity, serverId);
            }
            case 5: {
                StatusActivity statusActivity = this.activity;
                String serverId = statusActivity.id;
                if (serverId == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                // PanelActivity receives the server id under the extra key "server".
                Intent intent = new Intent(statusActivity, PanelActivity.class).putExtra("server", serverId);
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                statusActivity.startActivity(intent);
                break;
            }
            default: {
                StatusActivity statusActivity = this.activity;
                // A refresh is requested only while the activity has window focus; otherwise
                // nothing happens.
                if (statusActivity.hasWindowFocus()) {
                    statusActivity.requestRefresh();
                    break;
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
