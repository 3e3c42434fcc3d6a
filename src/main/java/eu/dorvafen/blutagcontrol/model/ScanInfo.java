package eu.dorvafen.blutagcontrol.model;

import io.objectbox.c_2;
import io.objectbox.h;
import io.objectbox.relation.ToOne;

import java.util.Date;

/**
 * Entity metadata for {@link Scan}: its properties, id getter, cursor factory and relation to {@link Meas}.
 */
public final class ScanInfo implements c_2<Scan> {
    public final static Class<Scan> entityClass = Scan.class;

    public final static io.objectbox.a.b_2<Scan> cursorFactory = new ScanCursor.ScanCursorFactory();

    /**
     * Every property below receives instance. Because statics initialise in order, moving this
     * line after them would hand them null.
     */
    public static final ScanInfo instance = new ScanInfo();

    public final static h<Scan> idProperty = new h<Scan>(instance, 0, 1, long.class, "id", true, "id");

    public final static h<Scan> loggerSerialNoProperty = new h<Scan>(instance, 1, 2, String.class, "loggerSerialNo");

    public final static h<Scan> scannedProperty = new h<Scan>(instance, 2, 3, Date.class, "scanned");

    public final static h<Scan> shipNoProperty = new h<Scan>(instance, 3, 4, String.class, "shipNo");

    public final static h<Scan> packageNoProperty = new h<Scan>(instance, 4, 5, String.class, "packageNo");

    public final static h<Scan> lastTemperatureProperty = new h<Scan>(instance, 5, 6, int.class, "lastTemperature");

    public final static h<Scan> startedProperty = new h<Scan>(instance, 6, 7, Date.class, "started");

    public final static h<Scan> uploadedProperty = new h<Scan>(instance, 7, 8, boolean.class, "uploaded");

    public final static h<Scan> measCycleProperty = new h<Scan>(instance, 8, 9, int.class, "measCycle");

    public final static h<Scan> minTempProperty = new h<Scan>(instance, 9, 10, int.class, "minTemp");

    public final static h<Scan> maxTempProperty = new h<Scan>(instance, 10, 11, int.class, "maxTemp");

    /**
     * From here on, position and id differ: position 11 has id 13. measId keeps id 12 but sits
     * last, at position 15.
     */
    public final static h<Scan> lastMeasurementDateProperty = new h<Scan>(instance, 11, 13, Date.class, "lastMeasurementDate");

    public final static h<Scan> uploadForReportProperty = new h<Scan>(instance, 12, 14, boolean.class, "uploadForReport");

    public final static h<Scan> downloadReportIdProperty = new h<Scan>(instance, 13, 15, long.class, "downloadReportId");

    public final static h<Scan> reportAlreadyDownloadedProperty = new h<Scan>(instance, 14, 17, boolean.class, "reportAlreadyDownloaded");

    /**
     * The id 12 must stay in step with measId in ModelBuilder and with the field ScanCursor writes
     * the target id into.
     */
    public final static h<Scan> measIdProperty = new h<Scan>(instance, 15, 12, long.class, "measId", true);

    /**
     * The order must follow each property's position number, with measId last at position 15.
     */
    public final static h<Scan>[] allProperties = new h[]{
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

    public final static h<Scan> primaryKeyProperty = idProperty;

    static final class ScanIdGetter implements io.objectbox.a.c<Scan> {
        @Override
        public long a(Scan object) {
            return object.getId();
        }
    }

    static final ScanIdGetter idGetter = new ScanIdGetter();

    @Override
    public java.lang.String c() {
        return "Scan";
    }

    @Override
    public Class<Scan> b() {
        return entityClass;
    }

    @Override
    public int a() {
        // Must equal the Scan entity number in ModelBuilder, which is 2.
        return 2;
    }

    @Override
    public h<Scan>[] d() {
        return allProperties;
    }

    @Override
    public io.objectbox.a.c<Scan> e() {
        return idGetter;
    }

    @Override
    public io.objectbox.a.b_2<Scan> f() {
        return cursorFactory;
    }

    /**
     * Declared last because it reads instance, MeasInfo.instance and measIdProperty, which must
     * already be set. The Scan constructor passes this relation to its ToOne.
     */
    public final static io.objectbox.relation.b_2<Scan, Meas> measRelation = new io.objectbox.relation.b_2<>(instance, MeasInfo.instance, measIdProperty, new io.objectbox.a.h<Scan>() {
        @Override
        public ToOne<Meas> a(Scan entity) {
            // Gives the relation access to each Scan's own ToOne.
            return entity.getMeas();
        }
    }
    );
}
