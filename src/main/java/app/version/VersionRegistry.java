/*
 * Eager singleton around one insertion-ordered set of LibraryVersion entries. Writes and snapshot
 * reads both lock that set, so a copy never sees a half-done add.
 */
package app.version;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide registry of library versions registered at run time, read by VersionStringProvider
 * on every getVersionInfo call.
 */
public class VersionRegistry {
  private static final VersionRegistry INSTANCE = new VersionRegistry();

  /**
   * The LinkedHashSet drops equal entries and keeps first-registration order, which is the order
   * the joined version string follows.
   */
  private final Set<LibraryVersion> versions = new LinkedHashSet<>();

  /**
   * The constructor is private, so INSTANCE is the only registry in the process.
   */
  private VersionRegistry() {}

  public static VersionRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Both arguments must be non-null, as for LibraryVersion.create. Registering the same name and
   * version again adds nothing.
   */
  public void registerVersion(String libraryName, String version) {
    LibraryVersion libraryVersion = LibraryVersion.create(libraryName, version);
    synchronized (versions) {
      versions.add(libraryVersion);
    }
  }

  /**
   * A snapshot in registration order; later registrations do not change it.
   */
  public Set<LibraryVersion> getRegisteredVersions() {
    synchronized (versions) {
      return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
    }
  }
}
