package io.objectbox;

import java.nio.charset.StandardCharsets;

// Stand-in for ObjectBox's ModelBuilder (io.objectbox.f). The model it builds is plain text, one
// "Entity.property=id" line a property; uids, flags, indexes and last ids mean nothing in memory.
public class f {
    private final StringBuilder text = new StringBuilder("\n");

    /** lastEntityId */
    public void a(int id, long uid) {
    }

    /** lastIndexId */
    public void b(int id, long uid) {
    }

    /** lastRelationId */
    public void c(int id, long uid) {
    }

    /** entity */
    public a_2 a(String name) {
        return new a_2(name);
    }

    /** build */
    public byte[] a() {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** EntityBuilder */
    public class a_2 {
        private final String name;

        a_2(String name) {
            this.name = name;
        }

        /** id */
        public a_2 a(int id, long uid) {
            return this;
        }

        /** lastPropertyId */
        public void b(int id, long uid) {
        }

        /** flags */
        public void a(int flags) {
        }

        /** property */
        public b_2 a(String name, int type) {
            return new b_2(name);
        }

        /** property of a relation's target id */
        public b_2 a(String name, String targetEntityName, String targetName, int type) {
            return new b_2(name);
        }

        /** entityDone */
        public void b() {
        }

        /** PropertyBuilder */
        public class b_2 {
            private final String property;

            b_2(String property) {
                this.property = property;
            }

            /** id: adds the property's line to the model. */
            public b_2 a(int id, long uid) {
                text.append(name).append('.').append(property).append('=').append(id).append('\n');
                return this;
            }

            /** flags */
            public b_2 a(int flags) {
                return this;
            }

            /** indexId */
            public void b(int id, long uid) {
            }
        }
    }
}
