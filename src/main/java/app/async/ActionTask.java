/*
 * Callbacks that keep their context in four untyped fields and choose their behaviour by kind.
 * Kind 1 shows a build job's status and log tail in two text views, and it re-polls every two
 * seconds while the job is queued or running. Kind 2 fetches one file from a git repository
 * through an ApiClient and turns the JSON reply into a GitFile. Any other kind handles the numeric
 * result of a server check during pairing. Each case gives the fields different roles, so the
 * object must be built with the field layout its case reads.
 */
package app.async;

import android.widget.TextView;

import com.telsavex.bucketcode.App;
import com.telsavex.bucketcode.BuildActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.phone.PairActivity;

import app.actions.ActivityTask;
import app.collections.AppSupport;
import app.collections.HttpUtils;
import app.messaging.Outcome;
import app.messaging.TaskRunnable;
import app.pairing.PairingUtils;
import app.relay.ApiClient;
import app.relay.GitFile;
import app.relay.Job;
import app.util.AppUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * One Function1 whose behaviour is chosen by kind; each case casts the fields and the
 * argument to the types that case expects.
 */
public final class ActionTask implements Function1 {
    /**
     * Selects the branch in invoke: 1 and 2 have their own cases, and every other value takes the
     * pairing branch.
     */
    public final int kind;
    public final Object owner;
    public final String text;
    public final Object other;
    public final Object extra;

    /**
     * The other parameter is typed String, so this constructor fits the pairing branch, where
     * other is the pairing code.
     */
    public ActionTask(Object owner, String text, String other, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
        this.other = other;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 1:
                String jobId = this.text;
                BuildActivity buildActivity = (BuildActivity) this.owner;
                TextView statusView = (TextView) this.other;
                TextView logView = (TextView) this.extra;
                Outcome buildResult = (Outcome) input;
                // Intrinsics.areEqual is null-safe. A reply for a job other than the activity's
                // current one is dropped, so a late poll for an old job never overwrites the
                // views.
                if (Intrinsics.areEqual(jobId, buildActivity.job)) {
                    Object value = buildResult.value;
                    if (buildResult.error == null) {
                        Job job = (Job) value;
                        String state = job.state;
                        String error = job.error;
                        String message = job.message;
                        // For example, message "compiling" and an empty error give the status
                        // text, then " · compiling". A non-empty error is added on its own line,
                        // and empty parts add nothing.
                        statusView.setText(AppSupport.getJobStatusText(buildActivity, state) + (message.length() > 0 ? " · " + message : "") + (error.length() > 0 ? "\n" + error : ""));
                        int color;
                        switch (state) {
                            case "done":
                                color = R.color.ok;
                                break;
                            case "failed":
                            case "interrupted":
                                color = R.color.danger;
                                break;
                            default:
                                color = R.color.ink;
                                break;
                        }
                        statusView.setTextColor(buildActivity.getColor(color));
                        logView.setText(job.logTail);
                        // Only a queued or running job schedules another poll, 2000 ms later,
                        // through a new ActivityTask with the same id and views. A finished job,
                        // or a failed request, ends the loop.
                        if (PairingUtils.setOf(new String[]{"queued", "running"}).contains(state)) {
                            buildActivity.handler.postDelayed(new TaskRunnable(6, buildActivity, new ActivityTask(buildActivity, jobId, statusView, logView, 0)), 2000L);
                        }
                    }
                    Throwable failure = buildResult.error;
                    // A failed request changes only the status line, shown in the danger colour.
                    // The log view keeps its last text.
                    if (failure != null) {
                        statusView.setText(buildActivity.errorMessage(failure));
                        statusView.setTextColor(buildActivity.getColor(R.color.danger));
                    }
                }
                return Unit.INSTANCE;
            case 2:
                String repoServer = this.text;
                String repoName = (String) this.other;
                String ref = (String) this.owner;
                String filePath = (String) this.extra;
                ApiClient apiClient = (ApiClient) input;
                Intrinsics.checkNotNullParameter(apiClient, "it");
                // Sends a GET to the repository's /file endpoint with ref and path percent-encoded
                // as query values, and no request body.
                Map<String, Object> response = apiClient.requestJson("GET", HttpUtils.gitRepoPath(repoServer, repoName) + "/file?ref=" + AppUtils.percentEncode(ref) + "&path=" + AppUtils.percentEncode(filePath), null);
                Object pathValue = response.get("path");
                // A missing or non-string path becomes the empty string, so GitFile never gets
                // null here.
                String path = pathValue instanceof String ? (String) pathValue : null;
                if (path == null) {
                    path = "";
                }
                Object sizeValue = response.get("size");
                // Size is used only when the reply holds a Double, which is truncated to a long,
                // so 1536.0 gives 1536. Any other value leaves the length at 0.
                Double size = sizeValue instanceof Double ? (Double) sizeValue : null;
                long length = 0;
                if (size != null) {
                    length = (long) size.doubleValue();
                }
                Object textValue = response.get("text");
                String text = textValue instanceof String ? (String) textValue : null;
                if (text == null) {
                    text = "";
                }
                // too_large and binary count as true only when they equal Boolean.TRUE. A missing
                // key, or any other value, gives false.
                return new GitFile(path, length, text, Intrinsics.areEqual(response.get("too_large"), Boolean.TRUE), Intrinsics.areEqual(response.get("binary"), Boolean.TRUE));
            default:
                PairActivity pairActivity = (PairActivity) this.owner;
                String serverUrl = this.text;
                String pairingCode = (String) this.other;
                String deviceName = (String) this.extra;
                Outcome pairResult = (Outcome) input;
                Object pairValue = pairResult.value;
                Throwable pairFailure = pairResult.error;
                // On failure the progress indicator is hidden and the error is shown as an error
                // status.
                if (pairFailure != null) {
                    pairActivity.setProgressVisible(false);
                    pairActivity.setStatus(pairActivity.errorMessage(pairFailure), true);
                }
                if (pairFailure == null) {
                    // On success the value is a number. 1 starts pairing with the current
                    // variant's default base path, 2 shows the other-app message, and anything else
                    // shows the not-a-server message.
                    int intValue = ((Number) pairValue).intValue();
                    if (intValue == 1) {
                        // In this branch the progress indicator stays visible while pairing
                        // continues with the variant's default base path.
                        pairActivity.startPairing(serverUrl, pairingCode, deviceName, HttpUtils.currentVariant().backend.defaultBasePath);
                    } else if (intValue != 2) {
                        pairActivity.setProgressVisible(false);
                        // selectByVariant picks the string resource that matches the app variant
                        // in use.
                        pairActivity.setStatus(pairActivity.getString(HttpUtils.selectByVariant(R.string.err_not_server_bucketcode, R.string.err_not_server_reportico)), true);
                    } else {
                        pairActivity.setProgressVisible(false);
                        pairActivity.setStatus(pairActivity.getString(HttpUtils.selectByVariant(R.string.err_other_app_bucketcode, R.string.err_other_app_reportico)), true);
                    }
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * ref goes into owner and repoServer into text, the layout case 2 reads.
     */
    public ActionTask(String repoServer, String repoName, String ref, String filePath) {
        this.kind = 2;
        this.text = repoServer;
        this.other = repoName;
        this.owner = ref;
        this.extra = filePath;
    }

    /**
     * The job id goes into text and the activity into owner, the layout case 1 reads.
     */
    public ActionTask(String jobId, BuildActivity buildActivity, TextView statusView, TextView logView) {
        this.kind = 1;
        this.text = jobId;
        this.owner = buildActivity;
        this.other = statusView;
        this.extra = logView;
    }
}
