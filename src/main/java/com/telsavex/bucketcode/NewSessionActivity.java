package com.telsavex.bucketcode;

import app.async.UiActionHandler;

import app.actions.BaseActivity;
import app.actions.SessionLoader;
import app.actions.ValueMapper;
import app.callbacks.ConsumerHandler;

public final class NewSessionActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;
    public String sessionId;

    @Override
    public final String buildTitle() {
        String newTerm = getString(R.string.term_new);
        return newTerm;
    }

    @Override
    public final void loadContent() {
        String id = this.sessionId;
        // Without a sessionId, loading goes through ConsumerHandler(2) and SessionLoader; once one is set, the
        // id is passed to ValueMapper and UiActionHandler.
        if (id == null) {
            BaseActivity.load(
                    this,
                    new ConsumerHandler(2),
                    new SessionLoader(this, 0)
            );
        } else {
            BaseActivity.load(
                    this,
                    new ValueMapper(0, id),
                    new UiActionHandler(2, this, id)
            );
        }
    }
}
