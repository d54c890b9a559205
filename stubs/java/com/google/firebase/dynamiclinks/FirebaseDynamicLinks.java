package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links: the link is the incoming intent's data; with no data the
 * task succeeds with null, and an unreadable intent fails it.
 */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        try {
            return Task.forResult(intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()));
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
    }
}
