package app.version;

/**
 * A library name together with its version.
 */
abstract class LibraryVersion {
  /**
   * Both arguments must be non-null, or NullPointerException is thrown.
   */
  static LibraryVersion create(String libraryName, String version) {
    return new LibraryVersionValue(libraryName, version);
  }

  public abstract String getLibraryName();

  public abstract String getVersion();
}
