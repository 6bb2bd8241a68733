/*
 * Records the start time, then runs the article fetch on a single worker thread. jobFinished asks
 * for a retry when the fetch fails. Stopping or destroying the job sets the cancel flag, which the
 * fetch polls along with thread interruption.
 */
package xyz.cyvalin.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ArticleNotificationJob extends JobService {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private AtomicBoolean canceled;
  private Future<?> running;

  @Override public boolean onStartJob(JobParameters parameters) {
    ArticleNotifications.prefs(this)
        .edit()
        .putLong("last_job_start", System.currentTimeMillis())
        .commit();
    AtomicBoolean stop = canceled = new AtomicBoolean(false);
    running = worker.submit(() -> {
      boolean succeeded = ArticleNotifications.fetch(
          getApplicationContext(),
          () -> stop.get() || Thread.currentThread().isInterrupted());
      // A stopped run must not call jobFinished. stop holds this run's own flag, so a later start
      // that replaces canceled does not affect it.
      if (!stop.get()) jobFinished(parameters, !succeeded);
    });
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    if (canceled != null) canceled.set(true);
    if (running != null) running.cancel(true);
    return true;
  }

  @Override public void onDestroy() {
    if (canceled != null) canceled.set(true);
    worker.shutdownNow();
    super.onDestroy();
  }
}
