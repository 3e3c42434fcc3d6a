package io.objectbox;

import java.util.HashMap;
import java.util.Map;

// Stand-in for ObjectBox's Cursor: the generated cursors put an entity through collect313311,
// which gathers the row (property id -> value) and hands it to the entity's Box when complete.
public abstract class Cursor<T> {
    private static final int PUT_FLAG_FIRST = 1;
    private static final int PUT_FLAG_COMPLETE = 2;

    private final Transaction tx;
    protected final long cursor;
    private final EntityInfo<T> entityInfo;
    public final BoxStore boxStoreForEntities;
    private Map<Integer, Object> row = new HashMap<>();

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
    }

    /** Returns the id of the stored row. */
    public abstract long put(T entity);

    public <TARGET> Cursor<TARGET> getRelationTargetCursor(Class<TARGET> targetClass) {
        return boxStoreForEntities.boxFor(targetClass).cursor(tx);
    }

    public void close() {
    }

    /**
     * Adds each value whose property id is not 0 to the row. With the complete flag the row is
     * stored under keyIfComplete, or under a new id when that is 0, and the id is returned.
     */
    protected long collect313311(long cursor, long keyIfComplete, int flags,
                                 int idStr1, String valueStr1, int idStr2, String valueStr2,
                                 int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
                                 int idLong1, long valueLong1, int idLong2, long valueLong2,
                                 int idLong3, long valueLong3, int idInt1, int valueInt1,
                                 int idInt2, int valueInt2, int idInt3, int valueInt3,
                                 int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        if ((flags & PUT_FLAG_FIRST) != 0) {
            row = new HashMap<>();
        }
        set(idStr1, valueStr1);
        set(idStr2, valueStr2);
        set(idStr3, valueStr3);
        set(idBA1, valueBA1);
        set(idLong1, valueLong1);
        set(idLong2, valueLong2);
        set(idLong3, valueLong3);
        set(idInt1, (long) valueInt1);
        set(idInt2, (long) valueInt2);
        set(idInt3, (long) valueInt3);
        set(idFloat1, valueFloat1);
        set(idDouble1, valueDouble1);
        if ((flags & PUT_FLAG_COMPLETE) == 0) {
            return 0;
        }
        return boxStoreForEntities.boxFor(entityInfo.getEntityClass()).putRow(keyIfComplete, row);
    }

    private void set(int propertyId, Object value) {
        if (propertyId != 0) {
            row.put(propertyId, value);
        }
    }
}
