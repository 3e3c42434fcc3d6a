package io.objectbox.a;

import io.objectbox.relation.ToOne;

// Stand-in for ObjectBox's internal ToOneGetter (io.objectbox.a.h): the ToOne of a source entity.
public interface h<SOURCE> {
    ToOne<?> a(SOURCE entity);
}
