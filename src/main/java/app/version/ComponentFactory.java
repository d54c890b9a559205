/*
 * One-method callback interface; create returns an untyped Object that the caller must cast to the
 * type it expects.
 */
package app.version;

import com.google.firebase.components.ComponentContainer;

/**
 * Builds a component's instance from the container that holds its dependencies.
 */
public interface ComponentFactory {
  Object create(ComponentContainer container);
}
