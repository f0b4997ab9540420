/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the patient screens.
 *
 * A new patient (POST /api/patient) takes a free place of the owner's patient quota, or else the
 * plan's price per self patient from his balance (402 without either). GET
 * /api/icd-10/lookUp/search?terms=... searches the ICD-10 codes below: every term must be in the
 * code or the name (any case); the results come sorted by code, {"results": [{code, description}]}.
 * A patient is read with its unset fields as null and its age and responsible computed (complete,
 * called by KolibriServer.view). Everything else
 * (the list, PATCH with If-Match, DELETE, custom_diseases as a JSON string) is the generic
 * resource handling.
 */
package kolibri.server;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static kolibri.server.KolibriServer.error;
import static kolibri.server.KolibriServer.reply;
import static kolibri.server.Store.json;

final class PatientRoutes {
    /** A small part of ICD-10, code and name, in code order. */
    private static final String[] ICD10 = {
            "A09", "Infectious gastroenteritis and colitis, unspecified",
            "B18.2", "Chronic viral hepatitis C",
            "D50.9", "Iron deficiency anaemia, unspecified",
            "E03.9", "Hypothyroidism, unspecified",
            "E05.9", "Thyrotoxicosis, unspecified",
            "E10.9", "Type 1 diabetes mellitus without complications",
            "E11.9", "Type 2 diabetes mellitus without complications",
            "E66.9", "Obesity, unspecified",
            "E78.0", "Pure hypercholesterolaemia",
            "E78.5", "Hyperlipidaemia, unspecified",
            "F32.9", "Depressive episode, unspecified",
            "F41.1", "Generalized anxiety disorder",
            "G43.9", "Migraine, unspecified",
            "G47.3", "Sleep apnoea",
            "I10", "Essential (primary) hypertension",
            "I20.9", "Angina pectoris, unspecified",
            "I21.9", "Acute myocardial infarction, unspecified",
            "I25.1", "Atherosclerotic heart disease",
            "I48.9", "Atrial fibrillation and atrial flutter, unspecified",
            "I50.9", "Heart failure, unspecified",
            "I63.9", "Cerebral infarction, unspecified",
            "I83.9", "Varicose veins of lower extremities without ulcer or inflammation",
            "J44.9", "Chronic obstructive pulmonary disease, unspecified",
            "J45.9", "Asthma, unspecified",
            "K21.9", "Gastro-oesophageal reflux disease without oesophagitis",
            "K29.7", "Gastritis, unspecified",
            "K74.6", "Other and unspecified cirrhosis of liver",
            "K76.0", "Fatty (change of) liver, not elsewhere classified",
            "M10.9", "Gout, unspecified",
            "M54.5", "Low back pain",
            "M81.9", "Osteoporosis, unspecified",
            "N18.9", "Chronic kidney disease, unspecified",
            "N39.0", "Urinary tract infection, site not specified",
    };

    private static final String[] FIELDS = {"full_name", "birth_day", "sex", "race", "blood_type", "rh_factor", "diabetes",
            "smoking", "drugs", "weight", "height", "weight_unit", "height_unit", "phone", "note", "custom_diseases", "responsible_staff", "age"};

    private PatientRoutes() {
    }

    static void install(KolibriServer server) {
        Store store = server.store;
        server.route("POST", "/api/patient/?", (r, m) -> {
            if (r.account == null) return null;
            JSONObject user = store.get("user", r.account.owner);
            int left = user.getInt("free_patients_left");
            double balance = Double.parseDouble(user.getString("balance")), price = 0;
            for (JSONObject plan : store.all("user_tarification_plan")) {
                if (plan.optInt("_user_id") == r.account.owner) price = store.get("plan", plan.getInt("plan")).getDouble("price_per_self_patient");
            }
            if (left == 0 && balance < price) return error(402, "No free patient places and the balance is too low");
            store.update(user, left > 0 ? json("free_patients_left", left - 1)
                    : json("balance", String.format(Locale.ROOT, "%.2f", balance - price)));
            return null;
        });
        // the app deletes a patient without If-Match: for patients it is checked only when sent
        server.route("DELETE", "/api/patient/(\\d+)/?", (r, m) -> {
            JSONObject patient = store.get("patient", Integer.parseInt(m.group(1)));
            if (patient != null && !r.headers.containsKey("if-match")) r.headers.put("if-match", patient.getString("_etag"));
            return null;
        });
        server.route("GET", "/api/icd-10/lookUp/search", (r, m) -> {
            if (r.account == null) return error(401, "Please provide proper credentials");
            String[] terms = r.query.getOrDefault("terms", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
            JSONArray results = new JSONArray();
            for (int i = 0; i < ICD10.length; i += 2) {
                String text = (ICD10[i] + " " + ICD10[i + 1]).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String term : terms) all &= text.contains(term);
                if (all) results.put(json("code", ICD10[i], "description", ICD10[i + 1]));
            }
            return reply(200, json("results", results));
        });
    }

    /** A patient as read: the fields of the schema that were never set as null, and the computed age
     *  (whole years since the birth day, when it is known) and responsible (the responsible staff
     *  member's name). */
    static void complete(Store store, JSONObject patient) throws JSONException {
        for (String key : FIELDS) if (!patient.has(key)) patient.put(key, JSONObject.NULL);
        try {
            patient.put("age", Period.between(LocalDate.parse(patient.getString("birth_day")), LocalDate.now()).getYears());
        } catch (DateTimeParseException | JSONException e) {
            // no birth day: the age as it is stored
        }
        JSONObject staff = patient.opt("responsible_staff") instanceof Number ? store.get("medical_staff", patient.getInt("responsible_staff")) : null;
        patient.put("responsible", staff == null ? JSONObject.NULL : staff.get("full_name"));
    }
}
