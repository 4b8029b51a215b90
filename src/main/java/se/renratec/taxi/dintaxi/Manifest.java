package se.renratec.taxi.dintaxi;

/**
 * Holds the AndroidManifest permission names used by the application
 */
public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "se.renratec.taxi.permission.MAPS_RECEIVE";
    }
}
