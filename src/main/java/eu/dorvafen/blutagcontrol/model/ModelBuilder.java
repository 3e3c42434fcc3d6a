package eu.dorvafen.blutagcontrol.model;

import io.objectbox.f;

/**
 * Builds the ObjectBox model for {@link Meas} and {@link Scan}.
 */
public class ModelBuilder {
    /**
     * Both entity infos are registered against the same schema. Names and numbers there must agree
     * with MeasInfo and ScanInfo.
     */
    public static io.objectbox.b_2 builder() {
        io.objectbox.b_2 storeBuilder = new io.objectbox.b_2(buildSchema());
        storeBuilder.a(MeasInfo.instance);
        storeBuilder.a(ScanInfo.instance);
        return storeBuilder;
    }

    private static byte[] buildSchema() {
        f schemaBuilder = new f();
        // These pairs repeat values declared further down. 2 with 7655223712662355675L is the Scan
        // entity pair, and 4 with 1399928550374772709L is the second pair on downloadReportId.
        // Changing one copy without the other puts them out of step.
        schemaBuilder.a(2, 7655223712662355675L);
        schemaBuilder.b(4, 1399928550374772709L);
        schemaBuilder.c(0, 0L);

        f.a_2 entityMeas = schemaBuilder.a("Meas");
        // The second pair repeats the pair of temps, the highest-numbered property.
        entityMeas.a(1, 1108858863423854254L).b(2, 3158226181212191509L);
        entityMeas.a(1);
        entityMeas.a("id", 6).a(1, 1488552950652687791L).a(5);
        entityMeas.a("temps", 23).a(2, 3158226181212191509L);
        entityMeas.b();

        f.a_2 entityScan = schemaBuilder.a("Scan");
        // The second pair repeats reportAlreadyDownloaded's pair 17, the highest property id. Id
        // 16 is not used.
        entityScan.a(2, 7655223712662355675L).b(17, 658876599657093735L);
        entityScan.a(1);
        // Each property id must match the third number of the same property in ScanInfo.
        entityScan.a("id", 6).a(1, 1741291392225211853L).a(5);
        entityScan.a("loggerSerialNo", 9).a(2, 328763888114032049L).a(2048).b(3, 6636818286308003179L);
        entityScan.a("scanned", 10).a(3, 7788152238071842105L).a(8).b(1, 7257918311092840504L);
        entityScan.a("shipNo", 9).a(4, 4991767233845766767L);
        entityScan.a("packageNo", 9).a(5, 4939847075667542848L);
        entityScan.a("lastTemperature", 5).a(6, 4591765183938663200L).a(4);
        entityScan.a("started", 10).a(7, 4903039963525003823L);
        entityScan.a("uploaded", 1).a(8, 622003426273655054L).a(4);
        entityScan.a("measCycle", 5).a(9, 2724183280851295207L).a(4);
        entityScan.a("minTemp", 5).a(10, 4408490584212538441L).a(4);
        entityScan.a("maxTemp", 5).a(11, 3579805306765111988L).a(4);
        // 12 is skipped here because measId, declared last, holds it.
        entityScan.a("lastMeasurementDate", 10).a(13, 9146034241599424092L);
        entityScan.a("uploadForReport", 1).a(14, 7142603739467228327L).a(4);
        entityScan.a("downloadReportId", 6).a(15, 2985179108837573475L).a(12).b(4, 1399928550374772709L);
        entityScan.a("reportAlreadyDownloaded", 1).a(17, 658876599657093735L).a(4);
        // "Meas" and "meas" name the target entity and the relation, matching Scan.meas and
        // ScanInfo.measRelation.
        entityScan.a("measId", "Meas", "meas", 11).a(12, 2674976432956794798L).a(1548).b(2, 1050340989287652303L);
        entityScan.b();

        return schemaBuilder.a();
    }
}
