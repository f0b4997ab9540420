/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the measurement upload and its result.
 */
package kolibri.server;

final class MeasurementRoutes {
    private MeasurementRoutes() {
    }

    static void install(KolibriServer server) {
    }
}
