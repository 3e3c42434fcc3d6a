/*
 * Stores a Scan, and its linked Meas when needed, through the underlying cursor handle. put first
 * saves a related Meas that the ToOne reports as needing a put, using a Meas cursor from the same
 * transaction, so the link can carry that row's id. It then writes the scan's fields in two
 * collect313311 calls. Finally it copies the returned row id and the cursor's store back onto the
 * entity. The property ids it passes come from the ScanInfo property constants, read once into
 * static fields.
 */
package eu.dorvafen.blutagcontrol.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.Date;

public final class ScanCursor extends Cursor<Scan> {
    private static final ScanInfo.ScanIdGetter idGetter = ScanInfo.idGetter;

    /**
     * Read from ScanInfo at class load; put passes these as the ids of the values it writes.
     */
    private final static int loggerSerialNoId = ScanInfo.loggerSerialNoProperty.id;
    private final static int shipNoId = ScanInfo.shipNoProperty.id;
    private final static int scannedId = ScanInfo.scannedProperty.id;
    private final static int packageNoId = ScanInfo.packageNoProperty.id;
    private final static int startedId = ScanInfo.startedProperty.id;
    private final static int lastTemperatureId = ScanInfo.lastTemperatureProperty.id;
    private final static int maxTempId = ScanInfo.maxTempProperty.id;
    private final static int uploadedId = ScanInfo.uploadedProperty.id;
    private final static int measCycleId = ScanInfo.measCycleProperty.id;
    private final static int minTempId = ScanInfo.minTempProperty.id;
    private final static int lastMeasurementDateId = ScanInfo.lastMeasurementDateProperty.id;
    private final static int uploadForReportId = ScanInfo.uploadForReportProperty.id;
    private final static int downloadReportIdId = ScanInfo.downloadReportIdProperty.id;
    private final static int reportAlreadyDownloadedId = ScanInfo.reportAlreadyDownloadedProperty.id;
    private final static int measIdId = ScanInfo.measIdProperty.id;

    public ScanCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ScanInfo.instance, boxStore);
    }

    @Override
    public final long put(Scan entity) {
        ToOne<Meas> meas = entity.getMeas();
        // Only a target the ToOne reports as needing a put is saved here; the Meas cursor is
        // closed in finally even if that put throws.
        if (meas != null && meas.internalRequiresPutTarget()) {
            Cursor<Meas> targetCursor = getRelationTargetCursor(Meas.class);
            try {
                meas.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        String loggerSerialNo = entity.getLoggerSerialNo();
        int propLoggerSerialNo = loggerSerialNo != null ? loggerSerialNoId : 0;
        String shipNo = entity.getShipNo();
        int propShipNo = shipNo != null ? shipNoId : 0;
        String packageNo = entity.getPackageNo();
        int propPackageNo = packageNo != null ? packageNoId : 0;
        Date scanned = entity.getScanned();
        int propScanned = scanned != null ? scannedId : 0;
        // Read after the target put above, so a Meas saved there is linked by its newly assigned
        // id.
        long measTargetId = entity.getMeas().getTargetId();
        // Both dates are passed as epoch milliseconds with their property id, or as id 0 and value
        // 0 when null, the same way as scanned.
        int propStarted = 0;
        Date started = entity.getStarted();
        if (started != null) {
            propStarted = startedId;
        }
        int propLastMeasurementDate = 0;
        Date lastMeasurementDate = entity.getLastMeasurementDate();
        if (lastMeasurementDate != null) {
            propLastMeasurementDate = lastMeasurementDateId;
        }

        // Properties are written in two calls; the second one returns the row id.
        collect313311(cursor, 0, 1, propLoggerSerialNo, loggerSerialNo, propShipNo, shipNo, propPackageNo, packageNo, 0, null, downloadReportIdId, entity.getDownloadReportId(), measIdId, measTargetId, propScanned, propScanned != 0 ? scanned.getTime() : 0, lastTemperatureId, entity.getLastTemperature(), measCycleId, entity.getMeasCycle(), minTempId, entity.getMinTemp(), 0, 0, 0, 0);

        // Passes the real entity id, whereas the first call passes 0; booleans go in as 1 or 0.
        long rowId = collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, propStarted, propStarted != 0 ? started.getTime() : 0, propLastMeasurementDate, propLastMeasurementDate != 0 ? lastMeasurementDate.getTime() : 0, maxTempId, entity.getMaxTemp(), uploadedId, entity.isUploaded() ? 1 : 0, uploadForReportId, entity.isUploadForReport() ? 1 : 0, reportAlreadyDownloadedId, entity.isReportAlreadyDownloaded() ? 1 : 0, 0, 0, 0, 0);
        entity.setId(rowId);

        // Records on the entity the store this cursor writes to.
        entity.__boxStore = boxStoreForEntities;
        return rowId;
    }

    static final class ScanCursorFactory implements CursorFactory<Scan> {
        @Override
        public Cursor<Scan> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ScanCursor(tx, cursor, boxStore);
        }
    }
}
