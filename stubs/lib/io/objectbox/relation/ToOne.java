package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;

import java.util.Map;

// Stand-in for ObjectBox's ToOne: holds the target id and resolves the target through the store.
public class ToOne<TARGET> {
    private final b_2<?, TARGET> relation;
    private BoxStore store;
    private TARGET target;
    private long targetId;

    public ToOne(Object sourceEntity, b_2<?, TARGET> relation) {
        this.relation = relation;
    }

    /** internalRequiresPutTarget: a target is set that is not stored yet. */
    public boolean c() {
        return target != null && targetId == 0;
    }

    /** internalPutTarget: stores the target through its cursor and keeps its new id. */
    public void a(Cursor<TARGET> targetCursor) {
        store = targetCursor.f;
        targetId = targetCursor.a(target);
    }

    /** getTargetId */
    public long b() {
        return targetId;
    }

    /** getTarget: loads the target by id on first use. */
    public TARGET a() {
        if (target == null && targetId != 0 && store != null) {
            target = store.c(relation.targetInfo.b()).a(targetId);
        }
        return target;
    }

    /** setTarget */
    public void a(TARGET target) {
        this.target = target;
        targetId = target == null ? 0 : relation.targetInfo.e().a(target);
    }

    /** Called by Box when it rebuilds the source entity from its stored row. */
    public void load(BoxStore store, Map<Integer, Object> row) {
        Object id = row.get(relation.targetIdProperty.c);
        this.store = store;
        target = null;
        targetId = id == null ? 0 : ((Number) id).longValue();
    }
}
