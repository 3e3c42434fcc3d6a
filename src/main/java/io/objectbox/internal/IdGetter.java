/*
 * Declares one method that reads a long identifier from an object.
 */
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T object);
}
