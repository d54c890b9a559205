package com.google.firebase.components;

import java.util.Set;

/**
 * Stand-in for Firebase's ComponentContainer: setOf(type) gives the set of registered values of a
 * type.
 */
public interface ComponentContainer {
    <T> Set<T> setOf(Class<T> anInterface);
}
