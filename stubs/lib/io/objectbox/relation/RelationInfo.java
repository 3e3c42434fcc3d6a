package io.objectbox.relation;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.ToOneGetter;

// Stand-in for ObjectBox's RelationInfo: a to-one relation whose target id is kept in a property
// of the source.
public class RelationInfo<SOURCE, TARGET> {
    final EntityInfo<TARGET> targetInfo;
    final Property<SOURCE> targetIdProperty;

    public RelationInfo(EntityInfo<SOURCE> sourceInfo, EntityInfo<TARGET> targetInfo, Property<SOURCE> targetIdProperty,
                        ToOneGetter<SOURCE> toOneGetter) {
        this.targetInfo = targetInfo;
        this.targetIdProperty = targetIdProperty;
    }
}
