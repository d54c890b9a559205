/*
 * Supplies the VersionInfo string. The library versions injected at construction are joined once
 * into a fixed string, and each getVersionInfo call appends whatever the registry holds at that
 * moment. getComponent declares the dependency on the set of LibraryVersion values and hands
 * creation to the factory.
 */
package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class VersionStringProvider implements VersionInfo {
  private final String versionString;
  private final VersionRegistry registry;

  VersionStringProvider(Set<LibraryVersion> libraryVersions, VersionRegistry registry) {
    this.versionString = buildVersionString(libraryVersions);
    this.registry = registry;
  }

  /**
   * Returns the component that provides {@link VersionInfo}, built from the set of registered
   * {@link LibraryVersion} values.
   */
  public static Component<VersionInfo> getComponent() {
    Component.Builder builder = Component.builder(VersionInfo.class);
    builder.add(Dependency.setOf(LibraryVersion.class));
    builder.factory(VersionStringProviderFactory.getInstance());
    return builder.build();
  }

  /**
   * Joins the given library versions as "library-name/version" entries separated by spaces.
   */
  private static String buildVersionString(Set<LibraryVersion> libraryVersions) {
    StringBuilder sb = new StringBuilder();
    // Uses an explicit iterator so hasNext can tell whether a separator is needed. For example,
    // {a/1, b/2} gives "a/1 b/2" in set iteration order, and an empty set gives an empty string.
    for (Iterator<LibraryVersion> it = libraryVersions.iterator(); it.hasNext(); ) {
      LibraryVersion libVersion = it.next();
      sb.append(libVersion.getLibraryName());
      sb.append('/');
      sb.append(libVersion.getVersion());
      if (it.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String getVersionInfo() {
    // The registry is read on every call, so versions registered after construction still appear.
    // If the injected set was empty, the result starts with the separating space.
    if (registry.getRegisteredVersions().isEmpty()) {
      return versionString;
    }
    return versionString + ' ' + buildVersionString(registry.getRegisteredVersions());
  }
}
