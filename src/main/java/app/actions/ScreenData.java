package app.actions;

import java.util.ArrayList;
import java.util.List;

import app.relay.AiView;
import kotlin.jvm.internal.Intrinsics;

/**
 * Result of TerminalScreen.fetch. A null envName means the server listed no environment, in which
 * case envDetail and toolId are null and conversations is empty. dir must not be null.
 */
public final class ScreenData {
    public final ArrayList environments;
    public final String envName;
    public final AiView envDetail;
    public final String toolId;
    public final String dir;
    public final Object conversations;

    public ScreenData(ArrayList environments, String envName, AiView envDetail, String toolId, String dir, List conversations) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        this.environments = environments;
        this.envName = envName;
        this.envDetail = envDetail;
        this.toolId = toolId;
        this.dir = dir;
        this.conversations = conversations;
    }
}
