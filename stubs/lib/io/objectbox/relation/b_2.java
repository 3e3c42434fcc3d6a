package io.objectbox.relation;

import io.objectbox.c_2;
import io.objectbox.h;

// Stand-in for ObjectBox's RelationInfo (io.objectbox.relation.b_2): a to-one relation whose
// target id is kept in a property of the source.
public class b_2<SOURCE, TARGET> {
    final c_2<TARGET> targetInfo;
    final h<SOURCE> targetIdProperty;

    public b_2(c_2<SOURCE> sourceInfo, c_2<TARGET> targetInfo, h<SOURCE> targetIdProperty,
               io.objectbox.a.h<SOURCE> toOneGetter) {
        this.targetInfo = targetInfo;
        this.targetIdProperty = targetIdProperty;
    }
}
