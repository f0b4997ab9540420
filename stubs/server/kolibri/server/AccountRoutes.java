/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the main menus and account settings.
 */
package kolibri.server;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void install(KolibriServer server) {
    }
}
