package io.objectbox.a;

public interface c<T> {
    /**
     * Returns a long for the given object; nothing beyond this signature is defined here.
     */
    long a(T object);
}
