package b.a.c.f;

import android.net.Uri;

/**
 * Stand-in for Firebase's PendingDynamicLinkData: a() is the link.
 */
public class b_2 {
    private final Uri link;

    b_2(Uri link) {
        this.link = link;
    }

    public Uri a() {
        return link;
    }
}
