package io.objectbox;

// Stand-in for ObjectBox's EntityInfo (io.objectbox.c_2): what the store needs to know about one
// entity class.
public interface c_2<T> {
    /** Entity name. */
    String c();

    /** Entity class. */
    Class<T> b();

    /** Entity id in the model. */
    int a();

    /** All properties. */
    h<T>[] d();

    /** Id getter. */
    io.objectbox.a.c<T> e();

    /** Cursor factory. */
    io.objectbox.a.b_2<T> f();
}
