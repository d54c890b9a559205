package com.google.firebase.components;

import app.version.ComponentFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase's Component. A component runtime reads the dependencies to fill a ComponentContainer and
 * then calls the factory with it.
 */
public final class Component<T> {
    private final List<Dependency> dependencies;
    private final ComponentFactory factory;

    private Component(Builder<T> builder) {
        dependencies = Collections.unmodifiableList(new ArrayList<>(builder.dependencies));
        factory = builder.factory;
    }

    public static <T> Builder<T> builder(Class<T> providedInterface) {
        // The provided interface is ignored, unlike Firebase's builder, which records it as the
        // type the component provides.
        return new Builder<>();
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public ComponentFactory getFactory() {
        return factory;
    }

    public static final class Builder<T> {
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory factory;

        private Builder() {
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new Component<>(this);
        }
    }
}
