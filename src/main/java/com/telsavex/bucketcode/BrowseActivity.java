package com.telsavex.bucketcode;

import strings.StringFormatter;

import m4.f_2;

import app.actions.BaseActivity;
import app.actions.BrowseCallback;

public final class BrowseActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;

    /**
     * Never returns null: a missing "path" extra becomes "".
     */
    public final String getPath() {
        String path = getIntent().getStringExtra("path");
        return path != null ? path : "";
    }

    @Override
    public final void loadContent() {
        // "bucket" takes precedence over "project". With neither extra present, nothing is loaded.
        String bucket = getIntent().getStringExtra("bucket");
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
        // The " / " separator is added only when i0 returns a non-empty string; otherwise only the
        // name is passed on.
        String suffix = f_2.i0(path, '/').length() != 0 ? " / " + f_2.i0(path, '/') : "";
        return StringFormatter.concat(name, suffix);
    }
}
