package b.a.a.a.f;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play services' Task, under the short names the app calls: f(...) adds a success
 * listener, d(...) a failure listener. The task is complete when made; as with the real Task, each
 * listener is called afterwards on the main looper.
 */
public class f<T> {
    private final T result;
    private final Exception exception;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private f(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> f<T> forResult(T result) {
        return new f<>(result, null);
    }

    public static <T> f<T> forException(Exception exception) {
        return new f<>(null, exception);
    }

    public f<T> f(Activity activity, final d<T> listener) {
        if (exception == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.c(result);
                }
            });
        }
        return this;
    }

    public f<T> d(Activity activity, final c_2 listener) {
        if (exception != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.b(exception);
                }
            });
        }
        return this;
    }
}
