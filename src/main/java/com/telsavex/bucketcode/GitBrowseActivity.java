/*
 * Browses a git repository tree and titles the screen with the repository name plus either the ref
 * or the current path. Loading is handed to request with three BrowseTreeFunction modes.
 */
package com.telsavex.bucketcode;

import app.actions.BaseActivity;
import app.actions.BrowseTreeFunction;
import kotlin.text.StringsKt;

public final class GitBrowseActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    @Override
    public final String buildTitle() {
        String gitName = getGitName();
        String path = getIntent().getStringExtra("path");
        if (path == null) path = "";

        String suffix;
        // When the path trimmed of '/' is empty, the ref follows a middle dot (ref "main" gives
        // " · main"); otherwise the suffix is " / " plus the trimmed path.
        if (StringsKt.trim(path, '/').length() == 0) {
            suffix = " \u00b7 ".concat(getGitRef());
        } else {
            String rawPath = getIntent().getStringExtra("path");
            // The path extra is read again here, and the trimmed text matches the one tested
            // above, so "/src/" gives a title ending in " / src".
            suffix = " / " + StringsKt.trim(rawPath != null ? rawPath : "", '/');
        }

        return gitName + suffix;
    }

    @Override
    public final void loadContent() {
        request(
                new BrowseTreeFunction(this, 0),
                new BrowseTreeFunction(this, 1),
                new BrowseTreeFunction(this, 2)
        );
    }

    public final String getGitName() {
        String name = getIntent().getStringExtra("git_name");
        return name != null ? name : "";
    }

    /**
     * A missing ref becomes an empty string, so a root view with no ref gets a title ending in " ·
     * ".
     */
    public final String getGitRef() {
        String ref = getIntent().getStringExtra("git_ref");
        return ref != null ? ref : "";
    }
}
