package io.objectbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Stand-in for ObjectBox's BoxStoreBuilder. build checks that every property of the registered
// entity infos is in the model under the same id, as the real schema would.
public class BoxStoreBuilder {
    private final String model;
    private final List<EntityInfo<?>> entities = new ArrayList<>();

    public BoxStoreBuilder(byte[] model) {
        this.model = new String(model, StandardCharsets.UTF_8);
    }

    public void entity(EntityInfo<?> entityInfo) {
        entities.add(entityInfo);
    }

    /** An in-memory store keeps no files. */
    public BoxStoreBuilder androidContext(Object context) {
        return this;
    }

    public BoxStore build() {
        for (EntityInfo<?> info : entities) {
            for (Property<?> property : info.getAllProperties()) {
                String line = "\n" + info.getEntityName() + "." + property.name + "=" + property.id + "\n";
                if (!model.contains(line)) {
                    throw new IllegalStateException("Not in the model: " + line.trim());
                }
            }
        }
        return new BoxStore(entities);
    }
}
