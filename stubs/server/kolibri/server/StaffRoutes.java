/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the staff screens.
 */
package kolibri.server;

final class StaffRoutes {
    private StaffRoutes() {
    }

    static void install(KolibriServer server) {
    }
}
