/*
 * Describes the Meas entity to ObjectBox: its name, entity id, two property constants, the id
 * getter and the cursor factory. ModelBuilder registers the instance, and MeasCursor reads the
 * temps property id from here. The ids here must match those given for Meas in ModelBuilder's
 * schema.
 */
package eu.dorvafen.blutagcontrol.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Entity metadata for {@link Meas}: its properties, id getter and cursor factory.
 */
public final class MeasInfo implements EntityInfo<Meas> {
    public final static Class<Meas> entityClass = Meas.class;

    public final static CursorFactory<Meas> cursorFactory = new MeasCursor.MeasCursorFactory();

    /**
     * Declared before the properties because each Property constructor receives instance; static
     * fields initialise in order, so moving it below them would pass null.
     */
    public static final MeasInfo instance = new MeasInfo();

    /**
     * The numbers 0 and 1 are its position in allProperties and its property id, matching id 1 for
     * "id" in the schema; temps below uses position 1 and id 2.
     */
    public final static Property<Meas> idProperty = new Property<Meas>(instance, 0, 1, long.class, "id", true, "id");

    public final static Property<Meas> tempsProperty = new Property<Meas>(instance, 1, 2, byte[].class, "temps");

    public final static Property<Meas>[] allProperties = new Property[]{
            idProperty,
            tempsProperty
    };

    public final static Property<Meas> primaryKeyProperty = idProperty;

    static final class MeasIdGetter implements IdGetter<Meas> {
        @Override
        public long getId(Meas object) {
            return object.getId();
        }
    }

    static final MeasIdGetter idGetter = new MeasIdGetter();

    @Override
    public java.lang.String getEntityName() {
        return "Meas";
    }

    @Override
    public Class<Meas> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Must equal the id 1 given to Meas in ModelBuilder's schema.
        return 1;
    }

    @Override
    public Property<Meas>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<Meas> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<Meas> getCursorFactory() {
        return cursorFactory;
    }
}
