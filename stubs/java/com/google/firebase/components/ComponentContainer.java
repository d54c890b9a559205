package com.google.firebase.components;

import java.util.Set;

/**
 * Stand-in for Firebase's ComponentContainer: c(type) gives the set of registered values of a
 * type.
 */
public interface ComponentContainer {
    <T> Set<T> c(Class<T> anInterface);
}
