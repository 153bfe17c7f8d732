/*
 * Drives the repository screen of GitActivity in three stages, chosen by kind. The first fetches
 * with an ApiClient and turns the JSON answer into a GitView. The second maps a Throwable to a
 * message. The third fills the activity's container from that GitView. The fetch reads the
 * activity's ref field, which ChoiceClickListener sets before calling loadContent, and rendering
 * writes the resolved ref back into it. Anything thrown by a stage, checked exceptions included,
 * is passed through rethrow unchanged.
 */
package app.actions;

import android.text.format.DateUtils;

import app.collections.HttpUtils;
import app.relay.ApiClient;
import app.relay.ApiException;
import app.relay.GitBranch;
import app.relay.GitCommit;
import app.relay.GitPull;
import app.relay.GitRepo;
import app.relay.GitView;
import app.util.AppUtils;
import com.telsavex.bucketcode.GitActivity;
import com.telsavex.bucketcode.R;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;

// kind 0 loads the repository view, kind 1 handles a load error, other kinds render the loaded view
public final class RepoLoadAction implements Function1 {
    /**
     * 0 fetches, 1 builds the error message, and any other value renders; it is set once in the
     * constructor.
     */
    public final int kind;
    public final GitActivity activity;

    public RepoLoadAction(GitActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object input) {

        try {
            // One class serves the three stages of a repository load; the kind fixed at
            // construction picks which stage this instance runs, and input's type depends on it.
            int kind = this.kind;
            GitActivity activity = this.activity;
            switch (kind) {
                case 0: {
                    ApiClient client = (ApiClient) input;
                    String ownerExtra = activity.getIntent().getStringExtra("git_owner");
                    String owner = ownerExtra == null ? "" : ownerExtra;
                    String nameExtra = activity.getIntent().getStringExtra("git_name");
                    String name = nameExtra == null ? "" : nameExtra;
                    String ref = activity.ref;
                    // An empty ref adds no query, so the server chooses the ref. Otherwise a ref
                    // such as main becomes "?ref=main", with the value percent-encoded.
                    Map answer = client.requestJson("GET", HttpUtils.gitRepoPath(owner, name) + (ref.length() != 0 ? "?ref=".concat(AppUtils.percentEncode(ref)) : ""), null);
                    Object repoObj = answer.get("repo");
                    // An answer with no map under "repo", or one that parseRepo turns into null,
                    // falls through to the exception at the end of this case.
                    Map repoMap = repoObj instanceof Map ? (Map) repoObj : null;
                    if (repoMap != null) {
                        GitRepo repo = HttpUtils.parseRepo(repoMap);
                        if (repo != null) {
                            Object refObj = answer.get("ref");
                            String answerRef = refObj instanceof String ? (String) refObj : null;
                            // When the answer carries no string ref, the repository's default
                            // branch is used as the view's ref.
                            String viewRef = answerRef == null ? repo.defaultBranch : answerRef;

                            ArrayList branchMaps = HttpUtils.getMapList("branches", answer);
                            ArrayList<GitBranch> branches = new ArrayList<>();
                            for (Object item : branchMaps) {
                                Map map = (Map) item;
                                Object nameObj = map.get("name");
                                String branchName = nameObj instanceof String ? (String) nameObj : null;
                                // Entries without a string name are dropped. The other fields fall
                                // back to empty strings through getStringOrEmpty.
                                if (branchName != null) {
                                    branches.add(new GitBranch(branchName, HttpUtils.getStringOrEmpty("commit", map), HttpUtils.getStringOrEmpty("message", map), HttpUtils.getStringOrEmpty("author", map), HttpUtils.getStringOrEmpty("date", map)));
                                }
                            }

                            ArrayList commitMaps = HttpUtils.getMapList("commits", answer);
                            ArrayList<GitCommit> commits = new ArrayList<>();
                            for (Object item : commitMaps) {
                                Map map = (Map) item;
                                Object idObj = map.get("id");
                                String id = idObj instanceof String ? (String) idObj : null;
                                // Commits without a string id are skipped.
                                if (id != null) {
                                    commits.add(new GitCommit(id, HttpUtils.getStringOrEmpty("message", map), HttpUtils.getStringOrEmpty("author", map), HttpUtils.getStringOrEmpty("date", map)));
                                }
                            }

                            ArrayList pullMaps = HttpUtils.getMapList("pulls", answer);
                            ArrayList<GitPull> pulls = new ArrayList<>();
                            for (Object item : pullMaps) {
                                Map map = (Map) item;
                                Object numberObj = map.get("number");
                                // The number must be a Double, otherwise the pull is skipped. The
                                // int cast truncates, so 12.0 becomes pull 12.
                                Double number = numberObj instanceof Double ? (Double) numberObj : null;
                                if (number != null) {
                                    pulls.add(new GitPull((int) number.doubleValue(), HttpUtils.getStringOrEmpty("title", map), HttpUtils.getStringOrEmpty("author", map), HttpUtils.getStringOrEmpty("head", map), HttpUtils.getStringOrEmpty("base", map), HttpUtils.getStringOrEmpty("updated", map)));
                                }
                            }
                            return new GitView(repo, viewRef, branches, commits, pulls);
                        }
                    }
                    // Reached when the answer has no usable repository.
                    throw new ApiException(0, "bad_answer", "no repository in the answer");
                }
                case 1:
                    return app.notify.support.AppUtils.getGitErrorMessage(activity, (Throwable) input);
                default:
                    GitView gitView = (GitView) input;
                    List<GitPull> pulls = gitView.pulls;
                    // Stored before rendering so the next loadContent asks for this resolved ref
                    // rather than an empty one.
                    activity.ref = gitView.ref;

                    // An empty repository shows only an info block: no branch row, no browse row,
                    // no pulls and no commits.
                    if (gitView.repo.empty) {
                        activity.getContainer().addView(activity.getUi().createInfoBlock(null, activity.getString(R.string.git_repo_empty), null));
                    } else {

                        // Both rows share this GitView: kind 0 opens the branch dialog from its
                        // branches, and kind 1 browses its ref.
                        activity.getContainer().addView(activity.getUi().createListItem(activity.getString(R.string.git_branch), gitView.ref, Integer.valueOf(R.drawable.ic_code), R.color.accent, activity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new BranchMenuAction(activity, gitView, 0)), activity.spacer(6));
                        activity.getContainer().addView(activity.getUi().createListItem(activity.getString(R.string.git_browse_files), null, Integer.valueOf(R.drawable.ic_folder), R.color.accent, activity.getUi().createIcon(R.drawable.ic_chevron, R.color.ink_muted, 18.0f), new BranchMenuAction(activity, gitView, 1)), activity.spacer(12));

                        // The heading, the pull rows and the divider are added only when at least
                        // one pull exists. Each subtitle reads like "#12 · author · head → base".
                        if (!pulls.isEmpty()) {
                            activity.getContainer().addView(activity.getUi().createTextView(activity.getString(R.string.git_pulls), 13.0f, R.color.ink_muted, true), activity.spacer(6));
                            for (GitPull pull : pulls) {
                                activity.getContainer().addView(activity.getUi().createListItem(pull.title, "#" + pull.number + " · " + pull.author + " · " + pull.head + " → " + pull.base, null, R.color.ink_muted, null, null), activity.spacer(6));
                            }
                            activity.getContainer().addView(activity.getUi().createDivider(6));
                        }

                        activity.getContainer().addView(activity.getUi().createTextView(activity.getString(R.string.git_commits), 13.0f, R.color.ink_muted, true), activity.spacer(6));
                        List<GitCommit> commits = gitView.commits;
                        for (GitCommit commit : commits) {
                            // Only the text before the first newline is shown. A message with no
                            // newline is shown whole, because the third argument is the fallback.
                            String firstLine = StringsKt.substringBefore(commit.message, '\n', commit.message);
                            String date = commit.date;
                            Long millis = null;
                            try {
                                // A date that OffsetDateTime cannot parse leaves millis null, so
                                // the raw date string stays in the subtitle.
                                millis = OffsetDateTime.parse(date).toInstant().toEpochMilli();
                            } catch (Exception e) {
                                // not an ISO date: the raw text is shown
                            }
                            if (millis != null) {
                                // The date is measured against the current clock with a minimum
                                // resolution of one minute, so a commit a few seconds old still
                                // reads in minutes.
                                String relative = DateUtils.getRelativeTimeSpanString(millis.longValue(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                                if (relative != null) {
                                    date = relative;
                                }
                            }
                            activity.getContainer().addView(activity.getUi().createListItem(firstLine, commit.author + " · " + date, null, R.color.ink_muted, null, new ActionRunnable(9, activity, commit)), activity.spacer(6));
                        }
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Any throwable leaves unchanged, checked or not. rethrow's return type exists only so
            // this can be written as a throw statement.
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // original throwable propagates unchanged.
        throw (T) thrown;
    }
}
