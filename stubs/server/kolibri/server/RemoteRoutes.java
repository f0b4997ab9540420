/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of remote patients and QR codes.
 */
package kolibri.server;

final class RemoteRoutes {
    private RemoteRoutes() {
    }

    static void install(KolibriServer server) {
    }
}
