package b.a.c.f;

import android.content.Intent;

import b.a.a.a.f.f;

/**
 * Stand-in for Firebase Dynamic Links, under the short names the app calls: b() is the instance,
 * a(intent) the pending link. The link is the incoming intent's data; with no data the task
 * succeeds with null, and an unreadable intent fails it.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 b() {
        return INSTANCE;
    }

    public f<b_2> a(Intent intent) {
        try {
            return f.forResult(intent.getData() == null ? null : new b_2(intent.getData()));
        } catch (RuntimeException e) {
            return f.forException(e);
        }
    }
}
