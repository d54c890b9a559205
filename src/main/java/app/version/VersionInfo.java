/*
 * One-method interface; VersionStringProviderTest expects the string as space-separated
 * name/version pairs such as "a/1 b/2".
 */
package app.version;

/**
 * Provides the version string of the registered libraries.
 */
public interface VersionInfo {
  String getVersionInfo();
}
