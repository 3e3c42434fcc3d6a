package io.objectbox;

import java.nio.charset.StandardCharsets;

// Stand-in for ObjectBox's ModelBuilder. The model it builds is plain text, one
// "Entity.property=id" line a property; uids, flags, indexes and last ids mean nothing in memory.
public class ModelBuilder {
    private final StringBuilder text = new StringBuilder("\n");

    public void lastEntityId(int id, long uid) {
    }

    public void lastIndexId(int id, long uid) {
    }

    public void lastRelationId(int id, long uid) {
    }

    public EntityBuilder entity(String name) {
        return new EntityBuilder(name);
    }

    public byte[] build() {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class EntityBuilder {
        private final String name;

        EntityBuilder(String name) {
            this.name = name;
        }

        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public void lastPropertyId(int id, long uid) {
        }

        public void flags(int flags) {
        }

        public PropertyBuilder property(String name, int type) {
            return new PropertyBuilder(name);
        }

        /** A relation's target id property. */
        public PropertyBuilder property(String name, String targetEntityName, String targetName, int type) {
            return new PropertyBuilder(name);
        }

        public void entityDone() {
        }

        public class PropertyBuilder {
            private final String property;

            PropertyBuilder(String property) {
                this.property = property;
            }

            /** Adds the property's line to the model. */
            public PropertyBuilder id(int id, long uid) {
                text.append(name).append('.').append(property).append('=').append(id).append('\n');
                return this;
            }

            public PropertyBuilder flags(int flags) {
                return this;
            }

            public void indexId(int id, long uid) {
            }
        }
    }
}
