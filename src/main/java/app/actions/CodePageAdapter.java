/*
 * Builds one tab of the main screen on top of BucketScreen, and the header, the data load and the
 * row drawing all switch on kind. fetch reads one JSON list from the server, keeps only the map
 * entries, turns them into model objects and returns a kind-specific shape. render casts that
 * value straight back, so the two switches must stay in step. In the code tab, a shared preference
 * chooses between projects and git repositories, and the header toggle, fetch and errorText all
 * read it. Tapping a row hands the item to an ActionRunnable whose first number differs per item
 * type.
 */
package app.actions;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.collections.AppSupport;
import app.collections.HttpUtils;
import app.devicekey.ButtonStyle;
import app.devicekey.ViewFactory;
import app.notify.support.AppUtils;
import app.relay.ApiClient;
import app.relay.ApiException;
import app.relay.BuildApp;
import app.relay.GitRepo;
import app.relay.Identity;
import app.relay.Project;
import app.relay.Repo;
import app.relay.SortComparator;
import app.relay.RankComparator;
import app.relay.TermSession;
import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.R;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;

/** One list page of the main screen; {@code kind} picks buckets (0), builds (1), code (2) or terminals (other). */
public final class CodePageAdapter extends BucketScreen {

    /**
     * Fixed at construction; 0, 1 and 2 pick buckets, builds and code, and any other value falls
     * to the terminal branches in fetch and render (createHeader's terminal button is kind 3).
     */
    public final int kind;

    /**
     * BucketScreen's constructor runs before kind is assigned, so any header it would build there
     * sees kind as 0.
     */
    public CodePageAdapter(MainActivity mainActivity, int kind) {
        super(mainActivity);
        this.kind = kind;
        // The header needs kind, which the parent constructor ran without, so it goes in now.
        View header = createHeader();
        // A null header adds nothing; index 0 places the header above every view the parent
        // constructor already put into root.
        if (header != null) root.addView(header, 0);
    }

    /**
     * Reads "code_shows" from the private "bc" preferences on every call, so a new value takes
     * effect at the next call. A missing key counts as "projects", and only the exact string "git"
     * turns git mode on.
     */
    public boolean isGitMode() {
        return Intrinsics.areEqual(activity.getSharedPreferences("bc", Context.MODE_PRIVATE).getString("code_shows", "projects"), "git");
    }

    @Override
    public View createHeader() {
        switch (kind) {
            case 2: {
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // The toggle is built from the current preference, so it starts with the right
                // side selected.
                addCodeTabs(row, this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins of 12 at the sides, 8 on top and none below, passed through toPx; the
                // terminal button (case 3) uses the same values so both headers line up.
                lp.setMargins(activity.getUi().toPx(12), activity.getUi().toPx(8), activity.getUi().toPx(12), 0);
                row.setLayoutParams(lp);
                return row;
            }
            case 3: {
                ViewFactory ui = activity.getUi();
                String label = activity.getString(R.string.term_new);
                // The button's click goes to PanelAction with number 1 and this page.
                View button = ui.createButton(label, Integer.valueOf(R.drawable.ic_plus), ButtonStyle.SECONDARY, new PanelAction(1, this));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(activity.getUi().toPx(12), activity.getUi().toPx(8), activity.getUi().toPx(12), 0);
                button.setLayoutParams(lp);
                return button;
            }
            default:
                // Kinds 0, 1 and any other value besides 3 get whatever header BucketScreen
                // builds.
                return super.createHeader();
        }
    }

    /** Fills {@code row} with the [Projects | Git] toggle; the active side is selected. */
    public static void addCodeTabs(LinearLayout row, final CodePageAdapter page) {
        // Clearing first lets this method be called again on the same row to redraw the pair
        // rather than append two more buttons.
        row.removeAllViews();
        // List order sets screen order, with "projects" on the left and "git" on the right.
        for (Triple tab : CollectionsKt.listOf(new Triple[]{new Triple("projects", R.string.code_projects, R.drawable.ic_code), new Triple("git", R.string.code_git, R.drawable.ic_folder)})) {
            final String key = (String) tab.getFirst();
            int labelRes = ((Number) tab.getSecond()).intValue();
            int iconRes = ((Number) tab.getThird()).intValue();
            // Active when the mode and the key agree: in git mode, "git" gives true == true; in
            // projects mode, "projects" gives false == false. Exactly one of the two buttons is
            // always active.
            boolean active = page.isGitMode() == key.equals("git");
            ViewFactory ui = page.activity.getUi();
            String label = page.activity.getString(labelRes);
            ButtonStyle style = active ? ButtonStyle.PRIMARY : ButtonStyle.SECONDARY;
            View btn = ui.createButton(label, iconRes, style, new DeferredTask(page, key, row, 2));
            btn.setSelected(active);
            // Zero width with weight 1 splits the row's width evenly between the two buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            // Only the left button gets an end margin, which puts an 8 gap between the pair
            // without padding the row's outer edge.
            lp.setMarginEnd(key.equals("projects") ? page.activity.getUi().toPx(8) : 0);
            row.addView(btn, lp);
        }
    }

    /**
     * The shape of the result depends on kind, and render casts to match it. Kind 0 gives a Pair of
     * buckets and the admin flag, 1 a List of BuildApp, and 2 an ItemList of GitRepo in git mode or
     * else a plain List of Project. Any other kind gives a sorted List of TermSession.
     */
    @Override
    public final Object fetch(ApiClient api) throws ApiException {
        // One shared empty list is used wherever a JSON value is missing or is not a list.
        Iterable empty = CollectionsKt.emptyList();
        switch (kind) {
            case 0: {
                // A missing or non-list "repos" value becomes an empty list rather than an error.
                Object reposValue = api.requestJson("GET", "/api/v1/svn/repos", null).get("repos");
                Iterable rawList = reposValue instanceof List ? (List) reposValue : null;
                if (rawList == null) rawList = empty;
                ArrayList maps = new ArrayList();
                for (Object o : rawList) {
                    Map map = o instanceof Map ? (Map) o : null;
                    if (map != null) {
                        maps.add(map);
                    }
                }
                ArrayList repos = new ArrayList();
                Iterator it = maps.iterator();
                while (it.hasNext()) {
                    Map entry = (Map) it.next();
                    Object nameObj = entry.get("name");
                    String name = nameObj instanceof String ? (String) nameObj : null;
                    Repo repo = null;
                    // Entries without a string "name" are dropped, while a missing "kind" or
                    // "right" becomes "".
                    if (name != null) {
                        Object kindObj = entry.get("kind");
                        String repoKind = kindObj instanceof String ? (String) kindObj : null;
                        if (repoKind == null) repoKind = "";
                        Object rightObj = entry.get("right");
                        String right = rightObj instanceof String ? (String) rightObj : null;
                        if (right == null) right = "";
                        repo = new Repo(repoKind, name, right);
                    }
                    if (repo != null) {
                        repos.add(repo);
                    }
                }
                ArrayList buckets = new ArrayList();
                for (Object item : repos) {
                    // Only entries whose kind is exactly "bucket" remain; any other kind,
                    // including a missing one turned into "", is filtered out.
                    if (((Repo) item).kind.equals("bucket")) {
                        buckets.add(item);
                    }
                }
                // with no buckets, the empty note depends on whether the user is an admin
                Boolean admin = Boolean.FALSE;
                // The identity request is made only when there are no buckets, because the flag
                // matters only for choosing the empty note.
                if (buckets.isEmpty()) {
                    String key = api.sessionStore.currentSession();
                    Identity me = api.fetchIdentity(key);
                    // A null identity for the current session key triggers one renewal and one
                    // retry; a second null ends the load with a 401 ApiException.
                    if (me == null) me = api.fetchIdentity(api.sessionStore.renewSession(key));
                    if (me == null) throw new ApiException(401, "unauthenticated", "HTTP 401");
                    // Only the exact role "admin" sets the flag.
                    admin = Boolean.valueOf(me.role.equals("admin"));
                }
                return new Pair(buckets, admin);
            }
            case 1: {
                Object appsValue = api.requestJson("GET", "/api/v1/apps", null).get("apps");
                Iterable rawList = appsValue instanceof List ? (List) appsValue : null;
                if (rawList == null) rawList = empty;
                ArrayList maps = new ArrayList();
                for (Object o : rawList) {
                    Map map = o instanceof Map ? (Map) o : null;
                    if (map != null) {
                        maps.add(map);
                    }
                }
                ArrayList result = new ArrayList();
                Iterator it = maps.iterator();
                while (it.hasNext()) {
                    Map entry = (Map) it.next();
                    Object nameObj = entry.get("name");
                    String name = nameObj instanceof String ? (String) nameObj : null;
                    BuildApp app = null;
                    if (name != null) {
                        // A missing or non-map "last_build" leaves the job, the state and the end
                        // time all as "".
                        Object lastBuildValue = entry.get("last_build");
                        Map lastBuild = lastBuildValue instanceof Map ? (Map) lastBuildValue : null;
                        Object envValue = entry.get("env");
                        String env = envValue instanceof String ? (String) envValue : null;
                        if (env == null) env = "";
                        Object targetValue = entry.get("target");
                        String target = targetValue instanceof String ? (String) targetValue : null;
                        if (target == null) target = "";
                        Iterable rawRecipes = empty;
                        Object recipesValue = entry.get("recipes");
                        List recipeList = recipesValue instanceof List ? (List) recipesValue : null;
                        if (recipeList != null) rawRecipes = recipeList;
                        // Non-string recipes are skipped, and a missing "recipes" value gives an
                        // empty list.
                        ArrayList recipes = new ArrayList();
                        Iterator recipeIt = rawRecipes.iterator();
                        while (recipeIt.hasNext()) {
                            Object recipeValue = recipeIt.next();
                            String recipe = recipeValue instanceof String ? (String) recipeValue : null;
                            if (recipe != null) {
                                recipes.add(recipe);
                            }
                        }
                        Object jobValue = lastBuild != null ? lastBuild.get("job") : null;
                        String job = jobValue instanceof String ? (String) jobValue : null;
                        String lastJob = job == null ? "" : job;
                        Object stateValue = lastBuild != null ? lastBuild.get("state") : null;
                        String state = stateValue instanceof String ? (String) stateValue : null;
                        String lastState = state == null ? "" : state;
                        Object endedValue = lastBuild != null ? lastBuild.get("ended") : null;
                        String ended = endedValue instanceof String ? (String) endedValue : null;
                        String endedAt = ended == null ? "" : ended;
                        app = new BuildApp(name, env, target, recipes, lastJob, lastState, endedAt);
                    }
                    if (app != null) {
                        result.add(app);
                    }
                }
                return result;
            }
            case 2:
                // The preference is read again at fetch time, and render tells the two shapes
                // apart by type rather than by rereading it, so a toggle between fetch and render
                // still draws data that matches its shape.
                if (isGitMode()) {
                    Object reposValue = api.requestJson("GET", "/api/v1/git/repos", null).get("repos");
                    Iterable rawList = reposValue instanceof List ? (List) reposValue : null;
                    if (rawList == null) rawList = empty;
                    ArrayList maps = new ArrayList();
                    for (Object o : rawList) {
                        Map map = o instanceof Map ? (Map) o : null;
                        if (map != null) {
                            maps.add(map);
                        }
                    }
                    ArrayList repos = new ArrayList();
                    Iterator it = maps.iterator();
                    while (it.hasNext()) {
                        Map map = (Map) it.next();
                        // HttpUtils.parseRepo decides which entries become repositories; a null
                        // result drops the entry.
                        GitRepo repo = HttpUtils.parseRepo(map);
                        if (repo != null) {
                            repos.add(repo);
                        }
                    }
                    // Wrapping the repositories in ItemList is what lets render tell them apart
                    // from the plain List of Project.
                    return new ItemList(repos);
                } else {
                    Object projectsValue = api.requestJson("GET", "/api/v1/projects", null).get("projects");
                    Iterable rawList = projectsValue instanceof List ? (List) projectsValue : null;
                    if (rawList == null) rawList = empty;
                    ArrayList maps = new ArrayList();
                    for (Object o : rawList) {
                        Map map = o instanceof Map ? (Map) o : null;
                        if (map != null) {
                            maps.add(map);
                        }
                    }
                    ArrayList projects = new ArrayList();
                    Iterator it = maps.iterator();
                    while (it.hasNext()) {
                        Map entry = (Map) it.next();
                        Object nameObj = entry.get("name");
                        String name = nameObj instanceof String ? (String) nameObj : null;
                        Project project = null;
                        // A project needs a string name, while a missing "kind" becomes "".
                        if (name != null) {
                            Object kindObj = entry.get("kind");
                            String rawKind = kindObj instanceof String ? (String) kindObj : null;
                            String projectKind = rawKind == null ? "" : rawKind;
                            project = new Project(name, projectKind);
                        }
                        if (project != null) {
                            projects.add(project);
                        }
                    }
                    return projects;
                }
            default: {
                // The whole answer map is kept, rather than only the "sessions" value.
                Map result = api.requestJson("GET", "/api/v1/terminals", null);
                Object sessionsValue = result.get("sessions");
                Iterable rawList = sessionsValue instanceof List ? (List) sessionsValue : null;
                if (rawList == null) rawList = empty;
                ArrayList maps = new ArrayList();
                for (Object o : rawList) {
                    Map map = o instanceof Map ? (Map) o : null;
                    if (map != null) {
                        maps.add(map);
                    }
                }
                ArrayList sessions = new ArrayList();
                Iterator it = maps.iterator();
                while (it.hasNext()) {
                    // Each session map goes through AppSupport.Companion.parseSession, and a null
                    // result leaves that entry out.
                    TermSession session = AppSupport.Companion.parseSession((Map) it.next());
                    if (session != null) {
                        sessions.add(session);
                    }
                }
                // sortedWith returns a new sorted list, and that list, not sessions, is what gets
                // returned.
                List sorted = CollectionsKt.sortedWith(sessions, new SortComparator(1, new RankComparator(1)));
                result.get("max");
                return sorted;
            }
        }
    }

    @Override
    public final void render(Object data) {
        switch (kind) {
            case 0: {
                // This cast matches only the Pair that kind 0's fetch builds.
                Pair pair = (Pair) data;
                List buckets = (List) pair.getFirst();
                boolean admin = (Boolean) pair.getSecond();
                if (buckets.isEmpty()) {
                    // With no buckets, admins see the buckets_none_admin note and everyone else
                    // sees buckets_empty.
                    addNote(activity.getString(admin ? R.string.buckets_none_admin : R.string.buckets_empty));
                } else {
                    Iterator it = buckets.iterator();
                    while (it.hasNext()) {
                        final Repo bucket = (Repo) it.next();
                        // Tapping a bucket row runs ActionRunnable number 4 with that Repo.
                        LinearLayout row = activity.getUi().createListItem(bucket.name, null, Integer.valueOf(R.drawable.ic_database), R.color.accent, null, new ActionRunnable(4, this, bucket));
                        content.addView(row, spacer(8));
                    }
                }
                return;
            }
            case 1: {
                List apps = (List) data;
                if (apps.isEmpty()) {
                    addNote(activity.getString(R.string.build_empty));
                } else {
                    Iterator it = apps.iterator();
                    while (it.hasNext()) {
                        final BuildApp app = (BuildApp) it.next();
                        // An empty lastState gives no status text at all, so the app's detail line
                        // shows only its env.
                        String jobText = app.lastState.length() == 0 ? null : AppSupport.Companion.getJobStatusText(activity, app.lastState);
                        // listOfNotNull drops the null status and joinToString places " · "
                        // between the remaining parts with no limit; for example, env "prod" with
                        // a state gives "prod · " followed by the status text.
                        String detail = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{app.env, jobText}), " \u00b7 ", "", "", -1, "...", null);
                        LinearLayout row = activity.getUi().createListItem(app.name, detail, Integer.valueOf(R.drawable.ic_package), R.color.accent, null, new ActionRunnable(6, this, app));
                        content.addView(row, spacer(8));
                    }
                    // The footer is added only under a non-empty list; an empty list shows only
                    // the note.
                    content.addView(activity.getUi().createTextView(activity.getString(R.string.build_footer), 13.0f, R.color.ink_muted, true), spacer(8));
                }
                return;
            }
            case 2: {
                if (data instanceof ItemList) {
                    List repos = ((ItemList) data).items;
                    if (repos.isEmpty()) {
                        addNote(activity.getString(R.string.git_repos_empty));
                    } else {
                        for (final Object item : repos) {
                            GitRepo repo = (GitRepo) item;
                            String owner = repo.owner;
                            String detail = repo.description;
                            String privateLabel = repo.isPrivate ? activity.getString(R.string.git_private) : null;
                            String archivedLabel = repo.archived ? activity.getString(R.string.git_archived) : null;
                            String updated = repo.updated;
                            // An empty update time becomes null, so listOfNotNull leaves it out of
                            // the meta line.
                            if (updated.length() <= 0) {
                                updated = null;
                            }
                            if (updated != null) {
                                Long millis = null;
                                try {
                                    // Only text with a zone offset parses here; a parse failure
                                    // leaves millis null.
                                    millis = OffsetDateTime.parse(updated).toInstant().toEpochMilli();
                                } catch (Exception e) {
                                    // not an ISO timestamp: shown as it is
                                }
                                if (millis != null) {
                                    // The minimum resolution is 60000 ms, so the relative time is
                                    // reported at one-minute granularity or coarser.
                                    updated = DateUtils.getRelativeTimeSpanString(millis.longValue(), System.currentTimeMillis(), 60000L).toString();
                                }
                            }
                            // Null parts, such as the labels of a public or unarchived repository,
                            // are skipped before the remaining parts are joined with " · ".
                            String meta = CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{owner, privateLabel, archivedLabel, updated}), " \u00b7 ", "", "", -1, "...", null);
                            // The description goes on a second line only when it is non-empty, so
                            // a repository without one gets a single-line subtitle.
                            String sub = meta + (detail.length() == 0 ? "" : "\n".concat(detail));
                            LinearLayout row = activity.getUi().createListItem(repo.name, sub, Integer.valueOf(R.drawable.ic_folder), R.color.accent, null, new ActionRunnable(7, this, repo));
                            content.addView(row, spacer(8));
                        }
                    }
                } else {
                    List projects = (List) data;
                    if (projects.isEmpty()) {
                        addNote(activity.getString(R.string.projects_empty));
                    } else {
                        for (final Object item : projects) {
                            Project project = (Project) item;
                            // An empty project kind gives no subtitle, not an empty one.
                            LinearLayout row = activity.getUi().createListItem(project.name, project.kind.length() == 0 ? null : project.kind, Integer.valueOf(R.drawable.ic_code), R.color.accent, null, new ActionRunnable(8, this, project));
                            content.addView(row, spacer(8));
                        }
                    }
                }
                return;
            }
            default: {
                List sessions = (List) data;
                if (sessions.isEmpty()) {
                    addNote(activity.getString(R.string.term_empty));
                } else {
                    for (final Object item : sessions) {
                        TermSession session = (TermSession) item;
                        // Running and waiting gives the warn colour, running alone gives ok, and a
                        // session that is not running gives ink_muted.
                        int color = (session.running && session.waiting) ? R.color.warn : session.running ? R.color.ok : R.color.ink_muted;
                        String title = HttpUtils.displayName(activity, session.tool) + " \u00b7 " + session.env;
                        String dir = HttpUtils.resolveHomeDir(activity, session.dir);
                        // Checks run in priority order: waiting, running, lost, then exit code.
                        // For example, a stopped session that is not lost and has exitCode 1 shows
                        // term_ended_code filled with "1", and one with no exit code shows
                        // term_ended.
                        String status = session.running && session.waiting ? activity.getString(R.string.term_waiting) : session.running ? activity.getString(R.string.term_running) : session.lost ? activity.getString(R.string.term_lost) : session.exitCode != null ? activity.getString(R.string.term_ended_code, String.valueOf(session.exitCode)) : activity.getString(R.string.term_ended);
                        // The directory and the status share the subtitle on two lines, and
                        // tapping the row runs ActionRunnable number 15 with the session.
                        LinearLayout row = activity.getUi().createListItem(title, dir + "\n" + status, Integer.valueOf(R.drawable.ic_terminal), color, null, new ActionRunnable(15, this, session));
                        content.addView(row, spacer(8));
                    }
                }
                return;
            }
        }
    }

    @Override
    public String errorText(Throwable t) {
        // Kinds other than 2 use the parent's text. Kind 2 rereads the preference when the error
        // is shown: git mode uses the git-specific message, and projects mode uses the activity's
        // general message.
        return kind != 2 ? super.errorText(t) : isGitMode() ? AppUtils.getGitErrorMessage(activity, t) : activity.errorMessage(t);
    }
}
