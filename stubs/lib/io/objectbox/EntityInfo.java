package io.objectbox;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

// Stand-in for ObjectBox's EntityInfo: what the store needs to know about one entity class.
public interface EntityInfo<T> {
    String getEntityName();

    Class<T> getEntityClass();

    /** Entity id in the model. */
    int getEntityId();

    Property<T>[] getAllProperties();

    IdGetter<T> getIdGetter();

    CursorFactory<T> getCursorFactory();
}
