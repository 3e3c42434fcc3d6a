package eu.dorvafen.blutagcontrol;

public class BluApp extends BlutagApplication {

    /**
     * Each construction overwrites the static reference, so the latest instance wins.
     */
    public BluApp () {
        super();
        instance2 = this;
    }


    private static BluApp instance2;

    @Override
    public void onCreate() {
        super.onCreate ();
    }

    /**
     * Returns null until the application object has been constructed.
     */
    public static BluApp migrateSettings () {
        return instance2;
    }

}
