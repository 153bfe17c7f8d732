/*
 * Runs one step of starting a build for the app named by the activity's "app" intent extra, and
 * mode picks the step. Mode 0 shows a confirm dialog whose confirm action is a mode 1 job. Mode 1
 * hands a mode 2 job to the activity's background runner together with a StateTask. Mode 2 posts
 * the build request and returns the job id as a String, while modes 0 and 1 return Unit. Each step
 * builds the next one fresh with the same activity, so no state passes between them except through
 * the activity.
 */
package app.actions;

import app.async.StateTask;
import app.devicekey.RelayManager;
import app.relay.ApiClient;
import app.relay.ApiException;
import app.util.AppUtils;
import com.telsavex.bucketcode.BuildActivity;
import com.telsavex.bucketcode.R;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Steps of starting a build: ask to confirm, run the request, and post the build to the server. */
public final class BuildJob implements Function0 {
    /**
     * Fixed at construction; 0 and 1 pick the two UI steps, and any other value runs the network
     * request.
     */
    public final int mode;
    public final BuildActivity activity;

    public BuildJob(BuildActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            switch (mode) {
                case 0: {
                    String app = activity.getIntent().getStringExtra("app");
                    // A missing extra puts an empty string into the question instead of failing.
                    String question = activity.getString(R.string.build_ask, app != null ? app : "");
                    String detail = activity.getString(R.string.build_ask_detail);
                    String confirmLabel = activity.getString(R.string.build_start);
                    activity.showConfirmDialog(question, detail, confirmLabel, new BuildJob(activity, 1));
                    return Unit.INSTANCE;
                }
                case 1: {
                    // The request itself runs only later, when the background runner invokes the
                    // mode 2 job, so this step returns at once.
                    activity.runInBackground(new BuildJob(activity, 2), new StateTask(1, activity));
                    return Unit.INSTANCE;
                }
                default: {
                    ApiClient api = RelayManager.INSTANCE.createApiClient(activity, activity.getServer());
                    String app = activity.getIntent().getStringExtra("app");
                    // A missing extra gives an empty name, so the path becomes
                    // "/api/v1/apps//build".
                    String path = "/api/v1/apps/" + AppUtils.percentEncode(app != null ? app : "") + "/build";
                    Map answer = api.requestJson("POST", path, null);
                    // the job comes either as an object with an id or as a plain id
                    Object jobObj = answer.get("job");
                    Map jobMap = jobObj instanceof Map ? (Map) jobObj : null;
                    Object id = jobMap != null ? jobMap.get("id") : null;
                    String job = id instanceof String ? (String) id : null;
                    // Worked cases: {"job":{"id":"j1"}} yields "j1" from the object; {"job":"j1"}
                    // fails the object read and yields "j1" on the second read; {"job":{"id":5}}
                    // fails both reads because neither value is a String.
                    if (job == null) {
                        Object plain = answer.get("job");
                        job = plain instanceof String ? (String) plain : null;
                        if (job == null) {
                            // Status 0 with code "bad_answer" marks an answer that arrived but had
                            // no usable job, as opposed to an HTTP error status.
                            throw new ApiException(0, "bad_answer", "no job in the answer");
                        }
                    }
                    return job;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable leaves unchanged and unwrapped.
            throw rethrow(thrown);
        }
    }

    /** Lets any throwable pass through {@link #invoke()} unchanged. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and the original throwable, checked or not, is
        // thrown here; the RuntimeException return type exists only so a caller can write "throw
        // rethrow(...)" and end its method.
        throw (T) thrown;
    }
}
