/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the staff screens.
 * A doctor's new staff member takes a free place of his staff quota, or else the plan's price per
 * staff member from his balance (402 without either), and gets the record's defaults. A staff
 * member changes his own email or password only with his current password (401 without it), and
 * his system settings are his own medical_staff record. Everything else (the staff list, PATCH
 * and DELETE with If-Match, a patient's responsible_staff) is the generic resource handling.
 */
package kolibri.server;

import java.util.Locale;

import org.json.JSONObject;

import static kolibri.server.Store.json;

final class StaffRoutes {
    private StaffRoutes() {
    }

    static void install(KolibriServer server) {
        Store store = server.store;
        server.route("POST", "/api/medical_staff/?", (r, m) -> {
            if (r.account == null || r.account.type == 4) return null;
            JSONObject user = store.get("user", r.account.owner);
            int left = user.getInt("free_staff_left");
            double balance = Double.parseDouble(user.getString("balance")), price = 0;
            for (JSONObject plan : store.all("user_tarification_plan")) {
                if (plan.optInt("_user_id") == r.account.owner) price = store.get("plan", plan.getInt("plan")).getDouble("price_per_staff");
            }
            if (left == 0 && balance < price) return KolibriServer.error(402, "No free staff places and the balance is too low");
            store.update(user, left > 0 ? json("free_staff_left", left - 1)
                    : json("balance", String.format(Locale.ROOT, "%.2f", balance - price)));
            JSONObject staff = json("sex", JSONObject.NULL, "phone", "", "test_units", "mmol", "language", "en", "block", false,
                    "failed_tests", 0, "free_patients", 0, "free_tests", 0, "free_tests_left", 0, "bonus_measurement", 0,
                    "bonus_patient", 0, "successful_test", 0);
            JSONObject body = new JSONObject(r.body);
            for (String key : body.keySet()) staff.put(key, body.get(key));
            r.body = staff.toString();
            return null;
        });
        server.route("PATCH", "/api/medical_staff/(\\d+)/?", (r, m) -> {
            JSONObject body = new JSONObject(r.body);
            int id = Integer.parseInt(m.group(1));
            // what is no change of a staff member's own login, and the If-Match failures, are the generic handling's
            if (!body.has("password") || r.account == null || r.account.type != 4 || r.account.id != id
                    || !store.get("medical_staff", id).getString("_etag").equals(r.headers.get("if-match"))) return null;
            if (!body.remove("password").equals(r.account.password)) return KolibriServer.error(401, "Wrong password");
            if (body.has("_pass_hash")) r.account.password = (String) body.remove("_pass_hash");
            // a new email waits for the confirmation that the server mails to it
            if (body.has("login_email")) body.put("pending_email", body.remove("login_email"));
            r.body = body.toString();
            return null;
        });
        server.route("GET", "/api/system_settings/?", (r, m) -> {
            if (r.account != null && r.account.type == 4) r.path = "/api/medical_staff";
            return null;
        });
    }
}
