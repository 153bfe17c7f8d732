/*
 * Shows a git repository screen titled with the git_name extra and hands loading to request with
 * three RepoLoadAction modes that share this activity. The public ref field starts empty.
 */
package com.telsavex.bucketcode;

import app.actions.BaseActivity;
import app.actions.RepoLoadAction;

public final class GitActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;
    public String ref = "";

    @Override
    public final String buildTitle() {
        String name = getIntent().getStringExtra("git_name");
        return name != null ? name : "";
    }

    @Override
    public final void loadContent() {
        request(
                new RepoLoadAction(this, 0),
                new RepoLoadAction(this, 1),
                new RepoLoadAction(this, 2)
        );
    }
}
