package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;

import java.util.Map;

// Stand-in for ObjectBox's ToOne: holds the target id and resolves the target through the store.
public class ToOne<TARGET> {
    private final RelationInfo<?, TARGET> relation;
    private BoxStore store;
    private TARGET target;
    private long targetId;

    public ToOne(Object sourceEntity, RelationInfo<?, TARGET> relation) {
        this.relation = relation;
    }

    /** A target is set that is not stored yet. */
    public boolean internalRequiresPutTarget() {
        return target != null && targetId == 0;
    }

    /** Stores the target through its cursor and keeps its new id. */
    public void internalPutTarget(Cursor<TARGET> targetCursor) {
        store = targetCursor.boxStoreForEntities;
        targetId = targetCursor.put(target);
    }

    public long getTargetId() {
        return targetId;
    }

    /** Loads the target by id on first use. */
    public TARGET getTarget() {
        if (target == null && targetId != 0 && store != null) {
            target = store.boxFor(relation.targetInfo.getEntityClass()).get(targetId);
        }
        return target;
    }

    public void setTarget(TARGET target) {
        this.target = target;
        targetId = target == null ? 0 : relation.targetInfo.getIdGetter().getId(target);
    }

    /** Called by Box when it rebuilds the source entity from its stored row. */
    public void load(BoxStore store, Map<Integer, Object> row) {
        Object id = row.get(relation.targetIdProperty.id);
        this.store = store;
        target = null;
        targetId = id == null ? 0 : ((Number) id).longValue();
    }
}
