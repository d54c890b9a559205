package androidx.work;

import android.content.Context;

/**
 * Stand-in for AndroidX WorkManager's Worker (not served by the registries reached here), under
 * the names the app calls: a() is the application context, Result.c() is success.
 */
public abstract class Worker {
    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public abstract Result doWork();

    public final Context a() {
        return context.getApplicationContext();
    }

    public static final class Result {
        private static final Result SUCCESS = new Result();

        private Result() {
        }

        public static Result c() {
            return SUCCESS;
        }
    }
}
