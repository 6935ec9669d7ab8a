/*
 * copy returns a new value of the same kind, while copyFrom overwrites this value in place from a
 * source.
 */
package core;

/**
 * A value that can be duplicated and overwritten from another of its kind.
 */
public interface Copyable<T> {
    T copy();

    void copyFrom(T source);
}
