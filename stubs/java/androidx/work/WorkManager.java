package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for AndroidX WorkManager: one per application. An enqueued periodic request creates its
 * worker and runs doWork at once and then once every period on the main looper, until its tag is
 * cancelled. Nothing is persisted across process restarts.
 */
public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Job> jobs = new ArrayList<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new WorkManager(appContext);
        }
        return instance;
    }

    public synchronized void enqueue(PeriodicWorkRequest request) {
        Job job = new Job(request);
        jobs.add(job);
        handler.post(job);
    }

    public synchronized void cancelAllWorkByTag(String tag) {
        for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
            Job job = it.next();
            if (job.request.tags.contains(tag)) {
                handler.removeCallbacks(job);
                it.remove();
            }
        }
    }

    private class Job implements Runnable {
        final PeriodicWorkRequest request;

        Job(PeriodicWorkRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                Worker worker = request.workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters());
                // doWork runs here on the main thread, whereas WorkManager calls a Worker's doWork
                // on a background thread.
                worker.doWork();
            } catch (ReflectiveOperationException e) {
                Log.e("WorkManager", "cannot create " + request.workerClass.getName(), e);
                synchronized (WorkManager.this) {
                    jobs.remove(this);
                }
                return;
            }
            handler.postDelayed(this, request.intervalMillis);
        }
    }
}
