package androidx.work;

import android.content.Context;

/**
 * Stand-in for AndroidX WorkManager's Worker.
 */
public abstract class Worker {
    private final Context context;

    /**
     * params is ignored here, whereas WorkManager's Worker keeps it for calls such as getInputData
     * and getId.
     */
    public Worker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public static final class Result {
        private static final Result SUCCESS = new Result();

        private Result() {
        }

        public static Result success() {
            return SUCCESS;
        }
    }
}
