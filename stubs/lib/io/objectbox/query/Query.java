/*
 * Each call scans every stored row of the box again while holding the store's lock, unlike
 * ObjectBox, which runs the query natively.
 */
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

// Stand-in for ObjectBox's Query: matches the box's rows each time it runs, in id order or in the
// ascending order of one property (nulls first).
public class Query<T> {
    private final Box<T> box;
    private final Map<Integer, Object> conditions;
    private final Property<T> order;

    Query(Box<T> box, Map<Integer, Object> conditions, Property<T> order) {
        this.box = box;
        this.conditions = conditions;
        this.order = order;
    }

    public T findFirst() {
        synchronized (box.getStore()) {
            List<Long> ids = ids();
            return ids.isEmpty() ? null : box.entity(ids.get(0));
        }
    }

    public List<T> find(long offset, long limit) {
        synchronized (box.getStore()) {
            List<Long> ids = ids();
            List<T> result = new ArrayList<>();
            for (long i = offset; i < ids.size() && i < offset + limit; i++) {
                result.add(box.entity(ids.get((int) i)));
            }
            return result;
        }
    }

    public long count() {
        synchronized (box.getStore()) {
            return ids().size();
        }
    }

    /** Returns the number removed. */
    public long remove() {
        synchronized (box.getStore()) {
            List<Long> ids = ids();
            for (Long id : ids) {
                box.rows.remove(id);
            }
            return ids.size();
        }
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Map<Integer, Object>> entry : box.rows.entrySet()) {
            if (matches(entry.getValue())) {
                ids.add(entry.getKey());
            }
        }
        if (order != null) {
            Collections.sort(ids, new Comparator<Long>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(Long a, Long b) {
                    Comparable<Object> x = (Comparable<Object>) box.rows.get(a).get(order.id);
                    Object y = box.rows.get(b).get(order.id);
                    return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                }
            });
        }
        return ids;
    }

    private boolean matches(Map<Integer, Object> row) {
        for (Map.Entry<Integer, Object> condition : conditions.entrySet()) {
            Object value = row.get(condition.getKey());
            Object wanted = condition.getValue();
            // Every String condition matches ignoring case; there is no case-sensitive option here
            // as ObjectBox offers.
            boolean equal = wanted instanceof String
                    ? wanted.toString().equalsIgnoreCase((String) value) : wanted.equals(value);
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}
