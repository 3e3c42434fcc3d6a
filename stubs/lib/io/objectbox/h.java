package io.objectbox;

// Stand-in for ObjectBox's Property (io.objectbox.h): one property of an entity. Rows keep values
// under the property id c; rebuilt entities get them in the field of the property's name.
public class h<T> {
    /** Property id. */
    public final int c;
    public final String name;
    public final boolean isId;

    public h(c_2<T> entity, int ordinal, int id, Class<?> type, String name) {
        this(entity, ordinal, id, type, name, false, name);
    }

    public h(c_2<T> entity, int ordinal, int id, Class<?> type, String name, boolean isVirtual) {
        this(entity, ordinal, id, type, name, false, name);
    }

    public h(c_2<T> entity, int ordinal, int id, Class<?> type, String name, boolean isId, String dbName) {
        this.c = id;
        this.name = name;
        this.isId = isId;
    }
}
