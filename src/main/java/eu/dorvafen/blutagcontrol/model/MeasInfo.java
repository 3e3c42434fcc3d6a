package eu.dorvafen.blutagcontrol.model;

import io.objectbox.c_2;
import io.objectbox.h;

/**
 * Entity metadata for {@link Meas}: its properties, id getter and cursor factory.
 */
public final class MeasInfo implements c_2<Meas> {
    public final static Class<Meas> entityClass = Meas.class;

    public final static io.objectbox.a.b_2<Meas> cursorFactory = new MeasCursor.MeasCursorFactory();

    /**
     * Static fields initialise from top to bottom. The property fields below receive instance, so
     * it has to be created before them.
     */
    public static final MeasInfo instance = new MeasInfo();

    public final static h<Meas> idProperty = new h<Meas>(instance, 0, 1, long.class, "id", true, "id");

    /**
     * 1 is this property's position in allProperties and 2 is its id. The id must match "temps" in
     * ModelBuilder and is the value MeasCursor passes.
     */
    public final static h<Meas> tempsProperty = new h<Meas>(instance, 1, 2, byte[].class, "temps");

    /**
     * The order must follow the position number each property was built with.
     */
    public final static h<Meas>[] allProperties = new h[]{
            idProperty,
            tempsProperty
    };

    public final static h<Meas> primaryKeyProperty = idProperty;

    static final class MeasIdGetter implements io.objectbox.a.c<Meas> {
        @Override
        public long a(Meas object) {
            return object.getId();
        }
    }

    static final MeasIdGetter idGetter = new MeasIdGetter();

    @Override
    public java.lang.String c() {
        return "Meas";
    }

    @Override
    public Class<Meas> b() {
        return entityClass;
    }

    @Override
    public int a() {
        // Must equal the Meas entity number declared in ModelBuilder, which is 1.
        return 1;
    }

    @Override
    public h<Meas>[] d() {
        return allProperties;
    }

    @Override
    public io.objectbox.a.c<Meas> e() {
        return idGetter;
    }

    @Override
    public io.objectbox.a.b_2<Meas> f() {
        return cursorFactory;
    }
}
