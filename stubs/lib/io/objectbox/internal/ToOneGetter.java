package io.objectbox.internal;

import io.objectbox.relation.ToOne;

// Stand-in for ObjectBox's internal ToOneGetter: the ToOne of a source entity.
public interface ToOneGetter<SOURCE> {
    ToOne<?> getToOne(SOURCE entity);
}
