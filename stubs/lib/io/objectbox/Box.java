package io.objectbox;

import io.objectbox.query.QueryBuilder;
import io.objectbox.relation.ToOne;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

// Stand-in for ObjectBox's Box: the rows of one entity class, kept in memory. A put runs the
// entity's cursor; a get rebuilds the entity from its row by property name.
public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    /** Rows by id; each maps property id to value. Guarded by the store. */
    public final TreeMap<Long, Map<Integer, Object>> rows = new TreeMap<>();
    private long lastId;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    public BoxStore getStore() {
        return store;
    }

    public long put(T entity) {
        synchronized (store) {
            Cursor<T> cursor = cursor(null);
            try {
                return cursor.put(entity);
            } finally {
                cursor.close();
            }
        }
    }

    public T get(long id) {
        synchronized (store) {
            return entity(id);
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    Cursor<T> cursor(Transaction tx) {
        return info.getCursorFactory().createCursor(tx, 0, store);
    }

    long putRow(long id, Map<Integer, Object> row) {
        if (id == 0) {
            id = lastId + 1;
        }
        lastId = Math.max(lastId, id);
        rows.put(id, row);
        return id;
    }

    /** Rebuilds the entity stored under id, or returns null. */
    public T entity(long id) {
        Map<Integer, Object> row = rows.get(id);
        if (row == null) {
            return null;
        }
        try {
            Class<T> type = info.getEntityClass();
            T entity = type.getDeclaredConstructor().newInstance();
            for (Property<T> property : info.getAllProperties()) {
                Field field;
                try {
                    field = type.getDeclaredField(property.name);
                } catch (NoSuchFieldException e) {
                    continue; // e.g. a relation's target id, read by ToOne.load below
                }
                Object value = property.isId ? (Object) id : row.get(property.id);
                if (value != null) {
                    field.setAccessible(true);
                    field.set(entity, convert(value, field.getType()));
                }
            }
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == ToOne.class) {
                    field.setAccessible(true);
                    ((ToOne<?>) field.get(entity)).load(store, row);
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == Date.class) {
            return new Date(((Number) value).longValue());
        }
        if (type == boolean.class) {
            return ((Number) value).longValue() != 0;
        }
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        return value;
    }
}
