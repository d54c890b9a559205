package com.google.firebase.components;

/**
 * Stand-in for Firebase's Dependency: setOf(type) asks for the set of every registered value of a
 * type.
 */
public final class Dependency {
    private final Class<?> anInterface;

    private Dependency(Class<?> anInterface) {
        this.anInterface = anInterface;
    }

    public static Dependency setOf(Class<?> anInterface) {
        return new Dependency(anInterface);
    }

    public Class<?> getInterface() {
        return anInterface;
    }
}
