/*
 * Lists the contents of a bucket or a project named in the launch intent, using the path extra as
 * the location, and titles the screen with the name plus the trimmed path.
 */
package com.telsavex.bucketcode;

import app.actions.BaseActivity;
import app.actions.BrowseCallback;
import kotlin.text.StringsKt;

public final class BrowseActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    public final String getPath() {
        String path = getIntent().getStringExtra("path");
        // A missing path extra becomes an empty string, so callers never get null.
        return path != null ? path : "";
    }

    @Override
    public final void loadContent() {
        String bucket = getIntent().getStringExtra("bucket");
        // The bucket extra takes precedence, so when both bucket and project are present only the
        // bucket callbacks (modes 0 and 1) run, and with neither nothing loads.
        if (bucket != null) {
            BaseActivity.load(
                    this,
                    new BrowseCallback(bucket, this, 0),
                    new BrowseCallback(this, bucket, 1)
            );
            return;
        }

        String project = getIntent().getStringExtra("project");
        if (project == null) return;
        BaseActivity.load(
                this,
                new BrowseCallback(project, this, 2),
                new BrowseCallback(this, project, 3)
        );
    }

    @Override
    public final String buildTitle() {
        String name = getIntent().getStringExtra("bucket");
        if (name == null) {
            name = getIntent().getStringExtra("project");
            if (name == null) name = "";
        }
        String path = getPath();
        // The " / " separator is added only when the path trimmed of '/' is non-empty; otherwise
        // only the name is passed on.
        String suffix = StringsKt.trim(path, '/').length() != 0 ? " / " + StringsKt.trim(path, '/') : "";
        return name + suffix;
    }
}
