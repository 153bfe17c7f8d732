package app.actions;

import java.util.ArrayList;
import java.util.List;

import app.relay.AiView;
import kotlin.jvm.internal.Intrinsics;

/**
 * Result of TerminalScreen.fetch. A null envName means the server listed no environment, in which
 * case envDetail and selected are null and conversations is empty. dir must not be null.
 */
public final class ScreenData {
    public final ArrayList sessions;
    public final String envName;
    public final AiView envDetail;
    public final String selected;
    public final String dir;
    public final Object conversations;

    public ScreenData(ArrayList arrayList, String str, AiView aiView, String str2, String str3, List list) {
        Intrinsics.checkNotNullParameter(str3, "dir");
        this.sessions = arrayList;
        this.envName = str;
        this.envDetail = aiView;
        this.selected = str2;
        this.dir = str3;
        this.conversations = list;
    }
}
