package b.a.a.a.f;

/**
 * Stand-in for Play services' OnSuccessListener, under the short names the app calls.
 */
public interface d<T> {
    void c(T result);
}
