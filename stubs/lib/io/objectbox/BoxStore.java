package io.objectbox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for ObjectBox's BoxStore: an in-memory store with one Box per entity class. Its lock
// serialises all reads and writes, which stands for the transactions.
public class BoxStore {
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(List<EntityInfo<?>> entities) {
        for (EntityInfo<?> info : entities) {
            boxes.put(info.getEntityClass(), new Box<>(this, info));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        return (Box<T>) boxes.get(entityClass);
    }

    public void runInTx(Runnable runnable) {
        synchronized (this) {
            runnable.run();
        }
    }
}
