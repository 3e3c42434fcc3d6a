/*
 * Writes a Meas through the underlying cursor handle. put passes the id and the temps blob in one
 * collect313311 call and copies the returned row id back into the entity. MeasCursorFactory is the
 * factory MeasInfo hands out for creating these cursors.
 */
package eu.dorvafen.blutagcontrol.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class MeasCursor extends Cursor<Meas> {
    private static final MeasInfo.MeasIdGetter idGetter = MeasInfo.idGetter;

    private final static int tempsId = MeasInfo.tempsProperty.id;

    public MeasCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MeasInfo.instance, boxStore);
    }

    @Override
    public final long put(Meas entity) {
        // A null temps array is passed with property id 0 instead of the temps id.
        int propTemps = entity.getTemps() != null ? tempsId : 0;

        long rowId = collect313311(cursor, entity.getId(), 3, 0, null, 0, null, 0, null, propTemps, entity.getTemps(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The returned id is stored on the entity, so callers see the id the store assigned.
        entity.setId(rowId);
        return rowId;
    }

    static final class MeasCursorFactory implements CursorFactory<Meas> {
        @Override
        public Cursor<Meas> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MeasCursor(tx, cursor, boxStore);
        }
    }
}
