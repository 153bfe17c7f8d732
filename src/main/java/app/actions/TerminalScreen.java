/*
 * Loads and draws the AI-tool terminal screen. fetch, given an ApiClient, resolves the
 * environment, tool and folder to use, falling back to first or default choices when the stored
 * ones are unset or no longer offered. It then gathers the conversations for that choice into a
 * ScreenData. render draws rows for environment, tool and folder, start and continue buttons and
 * the conversation list, and copies the resolved choices back into the fields. showPicker lets a
 * choice be written through a callback and then reloads. sendPrompt starts a terminal in the
 * background from the current fields.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import app.collections.HttpUtils;
import app.devicekey.ButtonStyle;
import app.devicekey.ViewFactory;
import app.async.UiActionHandler;
import app.relay.AiTool;
import app.relay.AiView;
import app.relay.ApiClient;
import app.relay.Conversation;
import app.relay.Env;
import app.relay.StartRequest;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Terminal screen for AI tools. environment, toolId and dir hold the choices, fetch checks them
 * against the server, and render stores back what was used.
 */
public final class TerminalScreen extends BucketScreen {
    /**
     * Working folder. fetch keeps it only while the AI view lists it, and render overwrites it
     * with the folder fetch resolved.
     */
    public String dir;
    /**
     * Chosen environment name. When it is null, fetch takes the first environment the server
     * lists.
     */
    public String environment;
    /**
     * Chosen tool id. When it is null, fetch takes the first installed tool, and an environment
     * change clears it.
     */
    public String toolId;

    public TerminalScreen(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public final void render(Object data) {
        Integer sparklesIcon = Integer.valueOf(R.drawable.ic_sparkles);
        Intrinsics.checkNotNullParameter(data, "data");
        ScreenData screenData = (ScreenData) data;
        Object conversations = screenData.conversations;
        String dirName = screenData.dir;
        String selected = screenData.toolId;
        String envName = screenData.envName;
        MainActivity mainActivity = this.activity;
        // With no environment, the fields keep their old values and only a note is shown.
        if (envName == null) {
            String noEnvText = mainActivity.getString(R.string.term_no_env);
            Intrinsics.checkNotNullExpressionValue(noEnvText, "getString(...)");
            addNote(noEnvText);
            return;
        }
        // Storing the resolved choices means the next fetch and sendPrompt start from what is on
        // screen.
        this.environment = envName;
        this.toolId = selected;
        this.dir = dirName;
        ViewFactory envUi = mainActivity.getUi();
        String envLabel = mainActivity.getString(R.string.term_env);
        Intrinsics.checkNotNullExpressionValue(envLabel, "getString(...)");
        LinearLayout envRow = envUi.createListItem(envLabel, screenData.envName, Integer.valueOf(R.drawable.ic_server), R.color.accent, mainActivity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new ActionRunnable(0, this, screenData));
        LinearLayout.LayoutParams envRowParams = spacer(6);
        ViewGroup container = this.content;
        container.addView(envRow, envRowParams);
        AiView aiView = screenData.envDetail;
        // fetch sets envDetail in the same step as a non-null envName, so it is present here.
        Intrinsics.checkNotNull(aiView);
        ArrayList tools = aiView.tools;
        // This is the same installed filter as fetch, in server order. The list is handed to the
        // tool row's action.
        ArrayList installed = new ArrayList();
        for (Object candidate : tools) {
            if (((AiTool) candidate).installed) {
                installed.add(candidate);
            }
        }
        // fetch leaves the tool id null only when no tool is installed, so both checks cover that
        // case, and no buttons are drawn.
        if (installed.isEmpty() || selected == null) {
            String noneText = mainActivity.getString(R.string.ai_none_installed);
            Intrinsics.checkNotNullExpressionValue(noneText, "getString(...)");
            addNote(noneText);
            return;
        }
        ViewFactory toolUi = mainActivity.getUi();
        String toolLabel = mainActivity.getString(R.string.ai_tool);
        Intrinsics.checkNotNullExpressionValue(toolLabel, "getString(...)");
        Iterator it = installed.iterator();
        // fetch picks the tool id from the installed tools of this same AI view, so with its data
        // a match is found before the iterator runs out.
        while (true) {
            if (!it.hasNext()) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            final AiTool tool = (AiTool) it.next();
            if (tool.id.equals(selected)) {
                container.addView(toolUi.createListItem(toolLabel, tool.title, sparklesIcon, R.color.accent, mainActivity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new ActionRunnable(1, this, installed)), spacer(6));
                ViewFactory folderUi = mainActivity.getUi();
                String folderLabel = mainActivity.getString(R.string.term_folder);
                Intrinsics.checkNotNullExpressionValue(folderLabel, "getString(...)");
                container.addView(folderUi.createListItem(folderLabel, HttpUtils.resolveHomeDir(mainActivity, dirName), Integer.valueOf(R.drawable.ic_folder), R.color.accent, mainActivity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new ActionRunnable(2, this, aiView)), spacer(12));
                ViewFactory startUi = mainActivity.getUi();
                String startLabel = mainActivity.getString(R.string.ai_start);
                Intrinsics.checkNotNullExpressionValue(startLabel, "getString(...)");
                // Mode 0 starts with an empty resume value, and mode 1 below passes "last".
                AiStartAction startAction = new AiStartAction(this, 0);
                container.addView(startUi.createButton(startLabel, sparklesIcon, ButtonStyle.PRIMARY, startAction), spacer(6));
                ViewFactory continueUi = mainActivity.getUi();
                String continueLabel = mainActivity.getString(R.string.ai_continue_last);
                Intrinsics.checkNotNullExpressionValue(continueLabel, "getString(...)");
                Integer retryIcon = Integer.valueOf(R.drawable.ic_retry);
                AiStartAction continueAction = new AiStartAction(this, 1);
                container.addView(continueUi.createButton(continueLabel, retryIcon, ButtonStyle.SECONDARY, continueAction), spacer(12));
                // The heading and rows appear only when conversations were listed. fetch leaves an
                // empty list when no tool is chosen or listing fails.
                if (!((Collection) conversations).isEmpty()) {
                    ViewFactory headingUi = mainActivity.getUi();
                    String conversationsLabel = mainActivity.getString(R.string.ai_conversations);
                    Intrinsics.checkNotNullExpressionValue(conversationsLabel, "getString(...)");
                    container.addView(headingUi.createTextView(conversationsLabel, 13.0f, R.color.ink_muted, true), spacer(6));
                    for (final Conversation conversation : (List<Conversation>) conversations) {
                        String title = conversation.title;
                        // The label falls back from title to prompt to id, each used only when the
                        // one before is empty.
                        if (title.length() == 0) {
                            title = conversation.prompt;
                            if (title.length() == 0) {
                                title = conversation.id;
                            }
                        }
                        ViewFactory rowUi = mainActivity.getUi();
                        String turns = mainActivity.getString(R.string.ai_turns, String.valueOf(conversation.turns));
                        // take(16) keeps at most the first 16 characters, which for an ISO 8601
                        // timestamp ends at the minutes, and then each T becomes a space.
                        String updated = StringsKt.take(conversation.updated, 16).replace('T', ' ');
                        Intrinsics.checkNotNullExpressionValue(updated, "replace(...)");
                        // The subtitle joins the turns text and the shortened time with a middle
                        // dot.
                        LinearLayout listRow = rowUi.createListItem(title, turns + " \u00b7 " + updated, sparklesIcon, R.color.ink_muted, null, new ActionRunnable(3, this, conversation));
                        LinearLayout.LayoutParams rowParams = spacer(6);
                        container.addView(listRow, rowParams);
                    }
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final Object fetch(ApiClient apiClient) {
        // The server's order matters, because the first environment is the fallback choice.
        ArrayList environments = apiClient.listEnvs();
        String envName = this.environment;
        List noConversations = CollectionsKt.emptyList();
        // Keep the chosen environment only while the server still lists it.
        if (envName != null) {
            boolean found = false;
            for (Object env : environments) {
                if (((Env) env).name.equals(envName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                envName = null;
            }
        }
        // This covers both an unset choice and one the server no longer lists. An empty
        // environment list ends here with a null envName, and the old dir is kept.
        if (envName == null) {
            Env firstEnv = (Env) CollectionsKt.firstOrNull(environments);
            if (firstEnv == null) {
                return new ScreenData(environments, null, null, null, this.dir, noConversations);
            }
            envName = firstEnv.name;
        }
        // Only the resolved environment's AI view is fetched, and both its folders and its tools
        // feed the choices below.
        AiView aiView = apiClient.fetchAi(envName);
        ArrayList folders = aiView.folders;
        ArrayList tools = aiView.tools;
        ArrayList installedList = new ArrayList();
        for (Object tool : tools) {
            if (((AiTool) tool).installed) {
                installedList.add(tool);
            }
        }
        String toolId = this.toolId;
        // A stored tool survives only if it is still installed in this environment.
        if (toolId != null) {
            boolean found = false;
            for (Object tool : installedList) {
                if (((AiTool) tool).id.equals(toolId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                toolId = null;
            }
        }
        // For example, with tools A (not installed) and B (installed) and a stored id of A, the
        // check drops A and B becomes the choice. With no installed tool, the id stays null.
        if (toolId == null) {
            AiTool firstTool = (AiTool) CollectionsKt.firstOrNull(installedList);
            toolId = firstTool != null ? firstTool.id : null;
        }
        String current = this.dir;
        // A stored folder is kept only when the AI view lists it.
        if (!folders.contains(current)) {
            current = null;
        }
        // Fallback order is "/projects" if listed, then the first listed folder, then "/projects"
        // anyway. So ["/home", "/projects"] gives "/projects", ["/home"] gives "/home", and an
        // empty list gives "/projects".
        if (current == null) {
            for (Object folder : folders) {
                if (Intrinsics.areEqual((String) folder, "/projects")) {
                    current = (String) folder;
                    break;
                }
            }
            if (current == null) {
                current = (String) CollectionsKt.firstOrNull(folders);
                if (current == null) {
                    current = "/projects";
                }
            }
        }
        List conversations = noConversations;
        // Conversations are listed for the resolved environment, tool and folder, and only when a
        // tool was found.
        if (toolId != null) {
            try {
                conversations = apiClient.listConversations(envName, toolId, current);
            } catch (Exception ignored) {
                // Conversations are optional; the empty list stays.
            }
        }
        return new ScreenData(environments, envName, aiView, toolId, current, conversations);
    }

    /**
     * choices are (value, label) pairs. The dialog shows the second elements, and the listener
     * hands the first element of the tapped entry to callback, then reloads the screen.
     */
    public final void showPicker(String title, ArrayList choices, Function1 callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.Theme_Phone_Dialog).setTitle(title);
        ArrayList labels = new ArrayList(CollectionsKt.collectionSizeOrDefault(choices, 10));
        Iterator it = choices.iterator();
        while (it.hasNext()) {
            labels.add((String) ((Pair) it.next()).getSecond());
        }
        // Labels keep the order of choices, so the tapped index picks the matching pair.
        builder.setItems((CharSequence[]) labels.toArray(new String[0]), new ItemClickListener(callback, choices, this)).show();
    }

    /**
     * Does nothing unless the server id, environment and tool id are all set, while dir may be null. The
     * terminal start runs in the background, keyed by the server id.
     */
    public final void sendPrompt(String resume) {
        String serverId = this.serverId;
        if (serverId != null) {
            String env = this.environment;
            if (env != null) {
                String toolId = this.toolId;
                if (toolId != null) {
                    String dir = this.dir;
                    StartRequest startRequest = new StartRequest(48, env, toolId, dir, resume);
                    // DeferredTask puts its second argument into extra and its third into payload,
                    // which is the layout its mode 0 casts.
                    DeferredTask deferredTask = new DeferredTask(this, serverId, startRequest, 0);
                    UiActionHandler launchCallback = new UiActionHandler(1, this, serverId);
                    this.activity.runInBackground(deferredTask, launchCallback);
                    return;
                }
            }
        }
    }
}
