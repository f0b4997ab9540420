/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of results, the test archive and queued tests.
 */
package kolibri.server;

final class ResultRoutes {
    private ResultRoutes() {
    }

    static void install(KolibriServer server) {
    }
}
