/*
 * Assembles the store builder for both entities. buildSchema encodes the entity and property
 * layout with ObjectBox's own model builder. builder() hands those bytes to a BoxStoreBuilder and
 * registers MeasInfo and ScanInfo, so the store can map schema entries to the Java classes and
 * cursors. The entity and property ids in the schema must stay equal to the ids returned by the
 * two Info classes.
 */
package eu.dorvafen.blutagcontrol.model;

import io.objectbox.BoxStoreBuilder;

/**
 * Builds the ObjectBox model for {@link Meas} and {@link Scan}.
 */
public class ModelBuilder {
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder storeBuilder = new BoxStoreBuilder(buildSchema());
        storeBuilder.entity(MeasInfo.instance);
        storeBuilder.entity(ScanInfo.instance);
        return storeBuilder;
    }

    private static byte[] buildSchema() {
        // Fully qualified because this class shares the simple name ModelBuilder with the library
        // class.
        io.objectbox.ModelBuilder schemaBuilder = new io.objectbox.ModelBuilder();
        // The last ids recorded here equal the highest ones used below: entity 2 is Scan, and
        // index 4 with the same uid belongs to downloadReportId.
        schemaBuilder.lastEntityId(2, 7655223712662355675L);
        schemaBuilder.lastIndexId(4, 1399928550374772709L);
        schemaBuilder.lastRelationId(0, 0L);

        io.objectbox.ModelBuilder.EntityBuilder entityMeas = schemaBuilder.entity("Meas");
        // lastPropertyId repeats the id and uid of temps, the highest property id of Meas.
        entityMeas.id(1, 1108858863423854254L).lastPropertyId(2, 3158226181212191509L);
        entityMeas.flags(1);
        entityMeas.property("id", 6).id(1, 1488552950652687791L).flags(5);
        entityMeas.property("temps", 23).id(2, 3158226181212191509L);
        entityMeas.entityDone();

        io.objectbox.ModelBuilder.EntityBuilder entityScan = schemaBuilder.entity("Scan");
        // lastPropertyId repeats the id and uid of reportAlreadyDownloaded, the highest property
        // id of Scan.
        entityScan.id(2, 7655223712662355675L).lastPropertyId(17, 658876599657093735L);
        entityScan.flags(1);
        entityScan.property("id", 6).id(1, 1741291392225211853L).flags(5);
        entityScan.property("loggerSerialNo", 9).id(2, 328763888114032049L).flags(2048).indexId(3, 6636818286308003179L);
        entityScan.property("scanned", 10).id(3, 7788152238071842105L).flags(8).indexId(1, 7257918311092840504L);
        entityScan.property("shipNo", 9).id(4, 4991767233845766767L);
        entityScan.property("packageNo", 9).id(5, 4939847075667542848L);
        entityScan.property("lastTemperature", 5).id(6, 4591765183938663200L).flags(4);
        entityScan.property("started", 10).id(7, 4903039963525003823L);
        entityScan.property("uploaded", 1).id(8, 622003426273655054L).flags(4);
        entityScan.property("measCycle", 5).id(9, 2724183280851295207L).flags(4);
        entityScan.property("minTemp", 5).id(10, 4408490584212538441L).flags(4);
        entityScan.property("maxTemp", 5).id(11, 3579805306765111988L).flags(4);
        entityScan.property("lastMeasurementDate", 10).id(13, 9146034241599424092L);
        entityScan.property("uploadForReport", 1).id(14, 7142603739467228327L).flags(4);
        entityScan.property("downloadReportId", 6).id(15, 2985179108837573475L).flags(12).indexId(4, 1399928550374772709L);
        entityScan.property("reportAlreadyDownloaded", 1).id(17, 658876599657093735L).flags(4);
        // This relation property names the target entity Meas and the ToOne field meas, and its id
        // 12 is the one ScanInfo.measIdProperty uses.
        entityScan.property("measId", "Meas", "meas", 11).id(12, 2674976432956794798L).flags(1548).indexId(2, 1050340989287652303L);
        entityScan.entityDone();

        return schemaBuilder.build();
    }
}
