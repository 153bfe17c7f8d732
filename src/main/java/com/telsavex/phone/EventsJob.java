package com.telsavex.phone;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.actions.ActionRunnable;
import app.threads.BackgroundThread;

/**
 * Job 1656, scheduled by PairActivity every 15 minutes: fetches every server's new events and shows
 * them as notifications (ActionRunnable 16 runs PairingUtils.syncAllServers and finishes the job).
 */
public final class EventsJob extends JobService {
    // Read by the job's work when it starts; it holds nothing.
    public static int noFlags;

    @Override
    public boolean onStartJob(JobParameters params) {
        // The sync does network work, so it runs off the main thread; true keeps the job open
        // until ActionRunnable 16 calls jobFinished.
        new BackgroundThread(new ActionRunnable(16, this, params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The next period runs the sync again.
        return false;
    }
}
