/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the patient screens.
 */
package kolibri.server;

final class PatientRoutes {
    private PatientRoutes() {
    }

    static void install(KolibriServer server) {
    }
}
