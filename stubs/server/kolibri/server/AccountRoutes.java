/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the main menus and account settings.
 */
package kolibri.server;

import org.json.JSONObject;

import static kolibri.server.KolibriServer.error;
import static kolibri.server.KolibriServer.reply;
import static kolibri.server.Store.json;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void install(KolibriServer server) {
        installUserSettings(server);
    }

    /** PATCH /api/user/{id} of the system settings screens, which carries the current password as
     *  "password" (401 when wrong, after the If-Match check): "_pass_hash" becomes the account's
     *  password, and "login_email" waits as pending_email for the link the confirmation mail would
     *  carry (422 when another account has it). Without "password" it is the generic PATCH. */
    private static void installUserSettings(KolibriServer server) {
        server.route("PATCH", "/api/user/(\\d+)/?", (r, m) -> {
            JSONObject body = new JSONObject(r.body);
            if (!body.has("password") || r.account == null) return null;
            KolibriServer.Account a = r.account;
            JSONObject doc = server.store.get("user", Integer.parseInt(m.group(1)));
            if (doc == null || doc.optBoolean("_deleted") || doc.optInt("_user_id") != a.owner) return error(404, "Not found");
            String ifMatch = r.headers.get("if-match");
            if (ifMatch == null) return error(428, "To edit a document its etag must be provided using the If-Match header");
            if (!ifMatch.equals(doc.getString("_etag"))) return error(412, "Client and server etags don't match");
            if (!a.password.equals(body.getString("password"))) return error(401, "Wrong password");
            String email = body.optString("login_email");
            if (!email.isEmpty() && server.store.count("user", u -> email.equals(u.optString("login_email")))
                    + server.store.count("medical_staff", u -> email.equals(u.optString("login_email"))) > 0) {
                return error(422, "login_email is not unique");
            }
            if (body.has("_pass_hash")) a.password = body.getString("_pass_hash");
            server.store.update(doc, email.isEmpty() ? new JSONObject() : json("pending_email", email));
            return reply(200, new JSONObject(doc, new String[]{"_id", "_etag", "_created", "_updated"}).put("_status", "OK"));
        });
    }
}
