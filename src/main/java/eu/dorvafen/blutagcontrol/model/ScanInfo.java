/*
 * Describes the Scan entity to ObjectBox: its name, entity id 2, sixteen property constants, the
 * id getter, the cursor factory and the to-one relation from Scan to Meas. ModelBuilder registers
 * the instance, ScanCursor takes its property ids from these constants, and the Scan constructor
 * builds its ToOne from measRelation. Each property's second number is its position in
 * allProperties and its third is the property id used in ModelBuilder's schema, so both places
 * must change together.
 */
package eu.dorvafen.blutagcontrol.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.Date;

/**
 * Entity metadata for {@link Scan}: its properties, id getter, cursor factory and relation to {@link Meas}.
 */
public final class ScanInfo implements EntityInfo<Scan> {
    public final static Class<Scan> entityClass = Scan.class;

    public final static CursorFactory<Scan> cursorFactory = new ScanCursor.ScanCursorFactory();

    /**
     * Declared before every Property and before measRelation, since those constructors receive
     * instance and static initialisers run in order; declared below them, it would still be null.
     */
    public static final ScanInfo instance = new ScanInfo();

    public final static Property<Scan> idProperty = new Property<Scan>(instance, 0, 1, long.class, "id", true, "id");

    public final static Property<Scan> loggerSerialNoProperty = new Property<Scan>(instance, 1, 2, String.class, "loggerSerialNo");

    public final static Property<Scan> scannedProperty = new Property<Scan>(instance, 2, 3, Date.class, "scanned");

    public final static Property<Scan> shipNoProperty = new Property<Scan>(instance, 3, 4, String.class, "shipNo");

    public final static Property<Scan> packageNoProperty = new Property<Scan>(instance, 4, 5, String.class, "packageNo");

    public final static Property<Scan> lastTemperatureProperty = new Property<Scan>(instance, 5, 6, int.class, "lastTemperature");

    public final static Property<Scan> startedProperty = new Property<Scan>(instance, 6, 7, Date.class, "started");

    public final static Property<Scan> uploadedProperty = new Property<Scan>(instance, 7, 8, boolean.class, "uploaded");

    public final static Property<Scan> measCycleProperty = new Property<Scan>(instance, 8, 9, int.class, "measCycle");

    public final static Property<Scan> minTempProperty = new Property<Scan>(instance, 9, 10, int.class, "minTemp");

    public final static Property<Scan> maxTempProperty = new Property<Scan>(instance, 10, 11, int.class, "maxTemp");

    /**
     * Position and id differ here: position 11 in allProperties, property id 13 in the schema.
     */
    public final static Property<Scan> lastMeasurementDateProperty = new Property<Scan>(instance, 11, 13, Date.class, "lastMeasurementDate");

    public final static Property<Scan> uploadForReportProperty = new Property<Scan>(instance, 12, 14, boolean.class, "uploadForReport");

    public final static Property<Scan> downloadReportIdProperty = new Property<Scan>(instance, 13, 15, long.class, "downloadReportId");

    public final static Property<Scan> reportAlreadyDownloadedProperty = new Property<Scan>(instance, 14, 17, boolean.class, "reportAlreadyDownloaded");

    /**
     * Sits last in allProperties at position 15 although its schema id is 12; ScanCursor passes
     * the ToOne's target id under this property.
     */
    public final static Property<Scan> measIdProperty = new Property<Scan>(instance, 15, 12, long.class, "measId", true);

    public final static Property<Scan>[] allProperties = new Property[]{
            idProperty,
            loggerSerialNoProperty,
            scannedProperty,
            shipNoProperty,
            packageNoProperty,
            lastTemperatureProperty,
            startedProperty,
            uploadedProperty,
            measCycleProperty,
            minTempProperty,
            maxTempProperty,
            lastMeasurementDateProperty,
            uploadForReportProperty,
            downloadReportIdProperty,
            reportAlreadyDownloadedProperty,
            measIdProperty
    };

    public final static Property<Scan> primaryKeyProperty = idProperty;

    static final class ScanIdGetter implements IdGetter<Scan> {
        @Override
        public long getId(Scan object) {
            return object.getId();
        }
    }

    static final ScanIdGetter idGetter = new ScanIdGetter();

    @Override
    public java.lang.String getEntityName() {
        return "Scan";
    }

    @Override
    public Class<Scan> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Must equal the id 2 given to Scan in ModelBuilder's schema.
        return 2;
    }

    @Override
    public Property<Scan>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<Scan> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<Scan> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * Links source ScanInfo to target MeasInfo through measIdProperty, with a getter that returns
     * each Scan's ToOne. It must be initialised after instance and measIdProperty, which it reads
     * when created.
     */
    public final static RelationInfo<Scan, Meas> measRelation = new RelationInfo<>(instance, MeasInfo.instance, measIdProperty, new ToOneGetter<Scan>() {
        @Override
        public ToOne<Meas> getToOne(Scan entity) {
            return entity.getMeas();
        }
    }
    );
}
