package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for ObjectBox's QueryBuilder: equal conditions (property id -> value, as rows keep
// values) and an ascending order.
public class QueryBuilder<T> {
    private final Box<T> box;
    private final Map<Integer, Object> conditions = new LinkedHashMap<>();
    private Property<T> order;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    /** Strings match ignoring case, as ObjectBox 2's equal without a StringOrder does. */
    public QueryBuilder<T> equal(Property<T> property, String value) {
        conditions.put(property.id, value);
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        conditions.put(property.id, value);
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, Date value) {
        conditions.put(property.id, value.getTime());
        return this;
    }

    /** A boolean is stored as 1 or 0. */
    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        conditions.put(property.id, value ? 1L : 0L);
        return this;
    }

    public QueryBuilder<T> order(Property<T> property) {
        order = property;
        return this;
    }

    public Query<T> build() {
        return new Query<>(box, new LinkedHashMap<>(conditions), order);
    }
}
