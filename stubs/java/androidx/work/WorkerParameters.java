package androidx.work;

/**
 * Stand-in for AndroidX WorkManager's WorkerParameters: WorkManager hands one to each worker it
 * creates.
 */
public final class WorkerParameters {
    WorkerParameters() {
    }
}
