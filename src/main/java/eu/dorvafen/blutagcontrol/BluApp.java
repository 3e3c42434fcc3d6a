/*
 * Application that stores itself in a static field when constructed, so getApp returns it; getApp
 * returns null before then.
 */
package eu.dorvafen.blutagcontrol;

public class BluApp extends BlutagApplication {

    public BluApp () {
        super();
        app = this;
    }


    private static BluApp app;

    @Override
    public void onCreate() {
        super.onCreate ();
    }

    public static BluApp getApp () {
        return app;
    }

}
