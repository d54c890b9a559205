/*
 * Stateless singleton factory that the VersionInfo component uses to build a VersionStringProvider
 * from the container's set of LibraryVersion values and the shared VersionRegistry instance.
 */
package app.version;

import com.google.firebase.components.ComponentContainer;
import app.version.ComponentFactory;

final class VersionStringProviderFactory implements ComponentFactory {
  private static final VersionStringProviderFactory INSTANCE = new VersionStringProviderFactory();

  private VersionStringProviderFactory() {}

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new VersionStringProvider(container.setOf(LibraryVersion.class), VersionRegistry.getInstance());
  }
}
