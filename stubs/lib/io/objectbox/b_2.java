package io.objectbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Stand-in for ObjectBox's BoxStoreBuilder (io.objectbox.b_2). build checks that every property of
// the registered entity infos is in the model under the same id, as the real schema would.
public class b_2 {
    private final String model;
    private final List<c_2<?>> entities = new ArrayList<>();

    public b_2(byte[] model) {
        this.model = new String(model, StandardCharsets.UTF_8);
    }

    /** entity */
    public void a(c_2<?> entityInfo) {
        entities.add(entityInfo);
    }

    /** androidContext: an in-memory store keeps no files. */
    public b_2 a(Object context) {
        return this;
    }

    /** build */
    public BoxStore a() {
        for (c_2<?> info : entities) {
            for (h<?> property : info.d()) {
                String line = "\n" + info.c() + "." + property.name + "=" + property.c + "\n";
                if (!model.contains(line)) {
                    throw new IllegalStateException("Not in the model: " + line.trim());
                }
            }
        }
        return new BoxStore(entities);
    }
}
