package b.a.a.a.f;

/**
 * Stand-in for Play services' OnFailureListener, under the short names the app calls.
 */
public interface c_2 {
    void b(Exception e);
}
