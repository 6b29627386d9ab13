/*
 * When the system runs this job, it starts the monitor's scheduler with the OnStartFromScheduler
 * reason, but only if the monitor is initialized and has a scheduler.
 */
package com.ixvoza.netperform.runtime;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.tm.monitoring.Monitor;

import sdk.core.usage.Scheduler;

/**
 * Runs the SDK's heartbeat when the system schedules it.
 */
public class NetPerformJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if (Monitor.isInitialized() && Monitor.getInstance().getScheduler() != null) {
            Monitor.getInstance().getScheduler().start(Scheduler.StartReason.OnStartFromScheduler);
        }
        // False means no work is left running after this call returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
