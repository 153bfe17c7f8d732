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
 * Terminal screen for AI tools. environment, id and dir hold the choices, fetch checks them
 * against the server, and render stores back what was used.
 */
public final class TerminalScreen extends BucketScreen {
    public String dir;
    public String environment;
    public String id;

    public TerminalScreen(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override // app.actions.BucketScreen
    public final void render(Object obj) {
        Integer valueOf = Integer.valueOf(R.drawable.ic_sparkles);
        Intrinsics.checkNotNullParameter(obj, "data");
        ScreenData screenData = (ScreenData) obj;
        Object conversations = screenData.conversations;
        String dirName = screenData.dir;
        String selected = screenData.selected;
        String envName = screenData.envName;
        MainActivity mainActivity = this.activity;
        // With no environment only a note is shown, and the stored choices stay as they were.
        if (envName == null) {
            String string = mainActivity.getString(R.string.term_no_env);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            addNote(string);
            return;
        }
        // Storing the settled values lets the next fetch and sendPrompt use them.
        this.environment = envName;
        this.id = selected;
        this.dir = dirName;
        ViewFactory ui0 = mainActivity.getUi();
        String string1 = mainActivity.getString(R.string.term_env);
        Intrinsics.checkNotNullExpressionValue(string1, "getString(...)");
        LinearLayout listItem = ui0.createListItem(string1, screenData.envName, Integer.valueOf(R.drawable.ic_server), R.color.accent, mainActivity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new ActionRunnable(0, this, screenData));
        LinearLayout.LayoutParams layoutParamsSpacer = spacer(6);
        ViewGroup container = this.content;
        container.addView(listItem, layoutParamsSpacer);
        AiView aiView = screenData.envDetail;
        // envDetail is set whenever envName is, because fetch returns a name only together with
        // its catalog.
        Intrinsics.checkNotNull(aiView);
        ArrayList drivers = aiView.tools;
        ArrayList arrayList = new ArrayList();
        for (Object obj2 : drivers) {
            if (((AiTool) obj2).installed) {
                arrayList.add(obj2);
            }
        }
        // selected is null when fetch found no installed tool, so both conditions mean nothing can
        // be started.
        if (arrayList.isEmpty() || selected == null) {
            String string2 = mainActivity.getString(R.string.ai_none_installed);
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            addNote(string2);
            return;
        }
        ViewFactory ui = mainActivity.getUi();
        String string3 = mainActivity.getString(R.string.ai_tool);
        Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
        // fetch chose selected from the installed tools of this catalog, so a match is expected.
        // The exception is reached only if that no longer holds.
        Iterator it = arrayList.iterator();
        while (true) {
            if (!it.hasNext()) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            Object next = it.next();
            final AiTool tool = (AiTool) next;
            if (tool.id.equals(selected)) {
                container.addView(ui.createListItem(string3, tool.title, valueOf, R.color.accent, mainActivity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new ActionRunnable(1, this, arrayList)), spacer(6));
                ViewFactory ui2 = mainActivity.getUi();
                String string4 = mainActivity.getString(R.string.term_folder);
                Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                container.addView(ui2.createListItem(string4, HttpUtils.resolveHomeDir(mainActivity, dirName), Integer.valueOf(R.drawable.ic_folder), R.color.accent, mainActivity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new ActionRunnable(2, this, aiView)), spacer(12));
                ViewFactory ui3 = mainActivity.getUi();
                String string5 = mainActivity.getString(R.string.ai_start);
                Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                AiStartAction aiStartAction = new AiStartAction(this, 0);
                container.addView(ui3.createButton(string5, valueOf, ButtonStyle.PRIMARY, aiStartAction), spacer(6));
                ViewFactory ui4 = mainActivity.getUi();
                String string6 = mainActivity.getString(R.string.ai_continue_last);
                Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
                Integer valueOf2 = Integer.valueOf(R.drawable.ic_retry);
                AiStartAction aiStartAction2 = new AiStartAction(this, 1);
                container.addView(ui4.createButton(string6, valueOf2, ButtonStyle.SECONDARY, aiStartAction2), spacer(12));
                if (!((Collection) conversations).isEmpty()) {
                    ViewFactory ui5 = mainActivity.getUi();
                    String string7 = mainActivity.getString(R.string.ai_conversations);
                    Intrinsics.checkNotNullExpressionValue(string7, "getString(...)");
                    container.addView(ui5.createTextView(string7, 13.0f, R.color.ink_muted, true), spacer(6));
                    for (final Conversation conversation : (List<Conversation>) conversations) {
                        String title = conversation.title;
                        // The label falls back from title to prompt to id, taking the first one
                        // that is not empty.
                        if (title.length() == 0) {
                            title = conversation.prompt;
                            if (title.length() == 0) {
                                title = conversation.id;
                            }
                        }
                        String title2 = title;
                        ViewFactory ui6 = mainActivity.getUi();
                        String turns = mainActivity.getString(R.string.ai_turns, String.valueOf(conversation.turns));
                        String updated = StringsKt.take(conversation.updated, 16).replace('T', ' ');
                        Intrinsics.checkNotNullExpressionValue(updated, "replace(...)");
                        LinearLayout listRow = ui6.createListItem(title2, turns + " \u00b7 " + updated, valueOf, R.color.ink_muted, null, new ActionRunnable(3, this, conversation));
                        LinearLayout.LayoutParams layoutParamsSpacer2 = spacer(6);
                        container.addView(listRow, layoutParamsSpacer2);
                    }
                    return;
                }
                return;
            }
        }
    }

    @Override // app.actions.BucketScreen
    public final Object fetch(ApiClient apiClient) {
        ArrayList environments = apiClient.listEnvs();
        String envName = this.environment;
        List list = CollectionsKt.emptyList();
        // Keep the chosen environment only while the server still lists it.
        if (envName != null) {
            boolean found = false;
            for (Object obj : environments) {
                if (((Env) obj).name.equals(envName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                envName = null;
            }
        }
        if (envName == null) {
            Env env = (Env) CollectionsKt.firstOrNull(environments);
            if (env == null) {
                // No environments at all, so render shows only a note.
                return new ScreenData(environments, null, null, null, this.dir, list);
            }
            envName = env.name;
        }
        AiView aiView = apiClient.fetchAi(envName);
        ArrayList folders = aiView.folders;
        ArrayList tools = aiView.tools;
        ArrayList installedList = new ArrayList();
        for (Object obj : tools) {
            if (((AiTool) obj).installed) {
                installedList.add(obj);
            }
        }
        // A stored tool id survives only if that tool is installed in this environment.
        String identifier = this.id;
        if (identifier != null) {
            boolean found = false;
            for (Object obj : installedList) {
                if (((AiTool) obj).id.equals(identifier)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                identifier = null;
            }
        }
        if (identifier == null) {
            AiTool aiTool = (AiTool) CollectionsKt.firstOrNull(installedList);
            identifier = aiTool != null ? aiTool.id : null;
        }
        String current = this.dir;
        // Folder fallback order is the stored dir if listed, then a listed "/projects", then a
        // folder taken from folders, then the literal "/projects". For example, folders ["/home",
        // "/projects"] with dir "/tmp" gives "/projects".
        if (!folders.contains(current)) {
            current = null;
        }
        if (current == null) {
            for (Object next : folders) {
                if (Intrinsics.areEqual((String) next, "/projects")) {
                    current = (String) next;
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
        List listConversations = list;
        // Conversations are requested only when a tool is chosen.
        if (identifier != null) {
            try {
                listConversations = apiClient.listConversations(envName, identifier, current);
            } catch (Exception unused) {
                // Conversations are optional; the empty list stays.
            }
        }
        return new ScreenData(environments, envName, aiView, identifier, current, listConversations);
    }

    /**
     * Shows a dialog of each entry's label. Picking one passes its value to callback and reloads
     * this screen.
     */
    public final void showPicker(String str, ArrayList arrayList, Function1 callback) {
        AlertDialog.Builder builderSetTitle = new AlertDialog.Builder(this.activity, R.style.Theme_Phone_Dialog).setTitle(str);
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add((String) ((Pair) it.next()).getSecond());
        }
        builderSetTitle.setItems((CharSequence[]) arrayList2.toArray(new String[0]), new ItemClickListener(callback, arrayList, this)).show();
    }

    /**
     * Does nothing unless query, environment and id are all set, while dir may be null. The
     * terminal start runs in the background, keyed by query.
     */
    public final void sendPrompt(String str) {
        String str2 = this.query;
        if (str2 != null) {
            String str3 = this.environment;
            if (str3 != null) {
                String str4 = this.id;
                if (str4 != null) {
                    String str5 = this.dir;
                    StartRequest startRequest = new StartRequest(48, str3, str4, str5, str);
                    DeferredTask deferredTask = new DeferredTask(this, str2, startRequest, 0);
                    UiActionHandler launchCallback = new UiActionHandler(1, this, str2);
                    this.activity.runInBackground(deferredTask, launchCallback);
                    return;
                }
            }
        }
    }
}
