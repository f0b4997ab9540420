/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of remote patients and QR codes.
 *
 * A link between a doctor and a patient is a remote_patient document {approved, _user_id: the
 * doctor's user, _patient_user_id: the patient's user}; GET /api/remote_patient lists an account's
 * links, to the doctor with the patient's card (patient_*) and to the patient with the doctor's
 * (doctor_*). A patient's QR code carries the text of its remote_code document {code, _user_id},
 * made when the patient first asks for the image; a doctor who scans it is linked at once, one who
 * asks by email waits for the patient's approval, and both send the patient the event
 * sse_remote_patient {type, doctor_name} on the channel user:<id>. Activation codes are
 * activation_code documents {code, user_type, plan, _user_id: 0 until used, then the user's}: a
 * PATCH of the user with a code makes the account of that type, with a tariff plan of that plan.
 */
package kolibri.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

import static kolibri.server.KolibriServer.error;
import static kolibri.server.KolibriServer.reply;
import static kolibri.server.Store.json;

final class RemoteRoutes {
    private RemoteRoutes() {
    }

    static void install(KolibriServer server) {
        Store store = server.store;
        store.declare("remote_code", "activation_code", "measurements");
        server.route("GET", "/api/remote_patient/?", (r, m) -> {
            if (r.account == null) return error(401, "Please provide proper credentials");
            List<JSONObject> links = new ArrayList<>();
            for (JSONObject link : store.all("remote_patient")) {
                if (link.optBoolean("_deleted")) continue;
                if (link.optInt("_user_id") == r.account.owner) links.add(forDoctor(store, link));
                else if (link.optInt("_patient_user_id") == r.account.owner) links.add(forPatient(store, link));
            }
            return reply(200, store.list(links, r.query));
        });
        server.route("GET", "/api/remote-patient/subscribe/qrcode", (r, m) -> {
            if (r.account == null) return error(401, "Please provide proper credentials");
            JSONObject code = null;
            for (JSONObject c : store.all("remote_code")) if (c.optInt("_user_id") == r.account.owner) code = c;
            if (code == null) {
                String text = new BigInteger(40, new SecureRandom()).toString(36).toUpperCase(Locale.ROOT);
                code = store.insert("remote_code", json("code", text, "_user_id", r.account.owner));
            }
            BitMatrix matrix = new QRCodeWriter().encode(code.getString("code"), BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new KolibriServer.Reply(200, "image/png", png.toByteArray());
        });
        server.route("POST", "/api/remote-patient/approve/(.+)", (r, m) -> {
            if (r.account == null) return error(401, "Please provide proper credentials");
            for (JSONObject c : store.all("remote_code")) {
                if (c.getString("code").equals(m.group(1))) return subscribe(server, r.account, c.getInt("_user_id"), true);
            }
            return error(404, "No such code");
        });
        server.route("POST", "/api/remote-patient/subscribe", (r, m) -> {
            if (r.account == null) return error(401, "Please provide proper credentials");
            String email = new JSONObject(r.body).optString("username").toLowerCase(Locale.ROOT);
            for (JSONObject user : store.all("user")) {
                if (!user.optBoolean("_deleted") && user.optInt("user_type") == 2 && user.optString("login_email").equals(email)) {
                    return subscribe(server, r.account, user.getInt("_id"), false);
                }
            }
            return error(404, "No such patient");
        });
        server.route("POST", "/api/remote-patient/approve", (r, m) -> {
            if (r.account == null) return error(401, "Please provide proper credentials");
            int approved = 0;
            for (JSONObject link : store.all("remote_patient")) {
                if (!link.optBoolean("_deleted") && link.optInt("_patient_user_id") == r.account.owner && !link.optBoolean("approved")) {
                    store.update(link, json("approved", true));
                    approved++;
                }
            }
            return approved == 0 ? error(404, "No request to approve") : reply(200, json("_status", "OK", "message", "Access granted"));
        });
        KolibriServer.Handler unsubscribe = (r, m) -> {
            if (r.account == null) return error(401, "Please provide proper credentials");
            JSONObject link = store.get("remote_patient", Integer.parseInt(m.group(1)));
            if (link == null || link.optBoolean("_deleted")
                    || (link.optInt("_user_id") != r.account.owner && link.optInt("_patient_user_id") != r.account.owner)) {
                return error(404, "Not found");
            }
            store.update(link, json("_deleted", true));
            return reply(200, json("_status", "OK"));
        };
        server.route("GET", "/api/remote-patient/(\\d+)/unsubscribe", unsubscribe);
        server.route("POST", "/api/remote-patient/(\\d+)/unsubscribe", unsubscribe);
        // only a PATCH that carries an activation code; any other goes on to the resource
        server.route("PATCH", "/api/user/(\\d+)", (r, m) -> {
            JSONObject body = new JSONObject(r.body);
            if (!body.has("activation_code")) return null;
            JSONObject user = store.get("user", Integer.parseInt(m.group(1)));
            if (r.account == null) return error(401, "Please provide proper credentials");
            if (user == null || user.optInt("_id") != r.account.owner) return error(404, "Not found");
            String ifMatch = r.headers.get("if-match");
            if (ifMatch == null) return error(428, "To edit a document its etag must be provided using the If-Match header");
            if (!ifMatch.equals(user.getString("_etag"))) return error(412, "Client and server etags don't match");
            for (JSONObject code : store.all("activation_code")) {
                if (!code.getString("code").equals(body.getString("activation_code"))) continue;
                if (code.optInt("_user_id") != 0) return error(409, "The activation code has already been used");
                int type = code.getInt("user_type");
                store.update(code, json("_user_id", user.getInt("_id")));
                store.update(user, json("activated", true, "user_type", type));
                r.account.type = type;
                store.insert("user_tarification_plan", json("plan", code.getInt("plan"), "activation_date", Store.date(System.currentTimeMillis()),
                        "bonus_measurement", 0, "bonus_patient", 0, "bonus_staff", 0, "_user_id", user.getInt("_id")));
                if (type == 3) store.insert("additional_information", json("clinic_address", "", "clinic_name", "", "clinic_phone", "", "doctor_category", "",
                        "doctor_phone", "", "doctor_science_degree", "", "doctor_specialization", "", "_user_id", user.getInt("_id")));
                return reply(200, new JSONObject(user, new String[]{"_id", "_etag", "_created", "_updated"}).put("_status", "OK"));
            }
            return error(400, "Invalid activation code");
        });
    }

    /** A doctor sees a remote patient's measurements once the patient has approved the link. */
    static boolean shared(Store store, int doctor, String name, JSONObject doc) {
        if (!name.equals("measurements")) return false;
        for (JSONObject link : store.all("remote_patient")) {
            if (!link.optBoolean("_deleted") && link.optBoolean("approved") && link.optInt("_user_id") == doctor
                    && link.optInt("_patient_user_id") == doc.optInt("_user_id")) return true;
        }
        return false;
    }

    /** Links the doctor to the patient (409 when linked already) and tells the patient. */
    private static KolibriServer.Reply subscribe(KolibriServer server, KolibriServer.Account doctor, int patient, boolean approved) throws JSONException {
        for (JSONObject link : server.store.all("remote_patient")) {
            if (!link.optBoolean("_deleted") && link.optInt("_user_id") == doctor.owner && link.optInt("_patient_user_id") == patient) {
                return error(409, "The request has already been sent");
            }
        }
        JSONObject link = server.store.insert("remote_patient", json("approved", approved, "_user_id", doctor.owner, "_patient_user_id", patient));
        String name = server.store.get("user", doctor.owner).optString("full_name");
        server.publish("user:" + patient, "sse_remote_patient", json("type", approved ? "approved" : "request", "doctor_name", name));
        return reply(201, new JSONObject(link, new String[]{"_id", "_etag", "_created", "_updated"}).put("_status", "OK"));
    }

    /** The link with the patient's card: the self patient's fields as patient_*, its _id as patient_id. */
    private static JSONObject forDoctor(Store store, JSONObject link) throws JSONException {
        JSONObject v = new JSONObject(link.toString());
        JSONObject self = store.get("patient", store.get("user", link.getInt("_patient_user_id")).getInt("_self_patient"));
        for (String key : self.keySet()) {
            String as = key.equals("full_name") ? "patient_name" : key.equals("sex") ? "patient_gender" : key.equals("phone") ? "phone" : "patient_" + key;
            if (!key.startsWith("_") && !v.has(as)) v.put(as, self.get(key));
        }
        String birthday = self.optString("birth_day", "null");
        v.put("patient_age", birthday.equals("null") ? JSONObject.NULL : Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears());
        return v.put("patient_id", self.getInt("_id"));
    }

    /** The link with the doctor's name, email and additional information as doctor_*. */
    private static JSONObject forPatient(Store store, JSONObject link) throws JSONException {
        JSONObject v = new JSONObject(link.toString());
        JSONObject doctor = store.get("user", link.getInt("_user_id"));
        v.put("doctor_name", doctor.opt("full_name")).put("doctor_email", doctor.opt("login_email"));
        for (JSONObject info : store.all("additional_information")) {
            if (info.optInt("_user_id") != doctor.getInt("_id")) continue;
            for (String key : info.keySet()) if (!key.startsWith("_")) v.put(key.startsWith("doctor_") ? key : "doctor_" + key, info.get(key));
        }
        return v;
    }
}
