/*
 * Part of the stand-in for the app's server (see KolibriServer): the endpoints of the measurement upload and its result.
 * POST /api/measurements/upload takes the app's measurement (patient_id, timestamp_without_time_zone, time_zone,
 * device_data, patient_data, ecg_data [{name: "I", value: Base64 of 4-byte LE samples offset by 2^23, 2000 a
 * second, in counts of 2.45/16000 mV}], user_parameter), charges the account (a free test, a bonus test or the
 * plan's test price from the balance) and computes the result from the ECG itself: R peaks give the heart rate,
 * RR and SDNN, the share of regular RR intervals the useful signal percentage and the high-frequency residue the
 * noise. It stores the result as the measurement the app fetches (see ResultRoutes for its fields) and announces it
 * as "sse_measurement" {succeeded, id, num} on the account's channel (user:ID, staff:ID). Refusals: 400 blocked
 * account, 422 unknown patient or no ECG, 409 expired plan, 402 nothing to pay with.
 */
package kolibri.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static kolibri.server.KolibriServer.error;
import static kolibri.server.KolibriServer.reply;
import static kolibri.server.Store.json;

final class MeasurementRoutes {
    private static final int FS = 2000;

    private MeasurementRoutes() {
    }

    static void install(KolibriServer server) {
        server.store.declare("measurements");
        server.route("POST", "/api/measurements/upload", (r, m) -> upload(server, r));
    }

    private static KolibriServer.Reply upload(KolibriServer server, KolibriServer.Request r) throws JSONException {
        KolibriServer.Account a = r.account;
        if (a == null) return error(401, "Please provide proper credentials");
        Store store = server.store;
        JSONObject user = store.get("user", a.owner), body = new JSONObject(r.body);
        if (user.optBoolean("block")) return error(400, "The account is blocked");
        JSONObject patient = store.get("patient", body.optInt("patient_id"));
        if (patient == null || patient.optBoolean("_deleted") || patient.optInt("_user_id") != a.owner) return error(422, "patient_id: no such patient");
        JSONObject ecg = body.optJSONArray("ecg_data") == null ? null : body.getJSONArray("ecg_data").optJSONObject(0);
        if (ecg == null || ecg.optString("value").trim().isEmpty()) return error(422, "ecg_data: the ECG is required");
        JSONObject tariff = null;
        for (JSONObject t : store.all("user_tarification_plan")) if (t.optInt("_user_id") == a.owner) tariff = t;
        JSONObject plan = tariff == null ? null : store.get("plan", tariff.getInt("plan"));
        if (plan == null || Store.time(tariff.getString("activation_date")) + plan.getLong("days") * 86400000L < System.currentTimeMillis()) {
            return error(409, "The tariff plan has expired");
        }
        JSONObject charge;
        double balance = Double.parseDouble(user.optString("balance", "0")), price = Double.parseDouble(plan.getString("test_price"));
        if (user.optInt("free_tests_left") > 0) charge = json("free_tests_left", user.getInt("free_tests_left") - 1);
        else if (user.optInt("bonus_measurement") > 0) charge = json("bonus_measurement", user.getInt("bonus_measurement") - 1);
        else if (balance >= price) charge = json("balance", String.format(Locale.ROOT, "%.2f", balance - price));
        else return error(402, "The balance does not cover the test");

        JSONObject doc = analyse(samples(ecg.getString("value")));
        JSONObject data = body.optJSONObject("patient_data") == null ? new JSONObject() : body.getJSONObject("patient_data");
        boolean succeeded = doc.getBoolean("succeeded");
        int num = store.count("measurements", d -> d.optInt("_user_id") == a.owner) + 1;
        JSONObject executor = store.get(a.type == 4 ? "medical_staff" : "user", a.id);
        doc.put("num", num).put("_patient_id", patient.getInt("_id")).put("_user_id", a.owner).put("viewed", false)
                .put("timestamp", body.optString("timestamp_without_time_zone")).put("timezone", body.optString("time_zone"))
                .put("status_text", JSONObject.NULL).put("executor", executor.optString("full_name"))
                .put("custom_glucose", data.optDouble("glucose", 0) > 0 ? data.getDouble("glucose") : JSONObject.NULL)
                .put("custom_pressure", data.optInt("sBP") > 0 ? data.getInt("sBP") : JSONObject.NULL)
                .put("device_data", body.opt("device_data")).put("patient_data", data).put("user_parameter", body.opt("user_parameter"));
        int id = store.insert("measurements", doc).getInt("_id");
        String counter = succeeded ? "successful_test" : "failed_tests";
        store.update(user, charge.put(counter, user.optInt(counter) + 1).put("unviewed_measurements", user.optInt("unviewed_measurements") + 1));
        server.publish((a.type == 4 ? "staff:" : "user:") + a.id, "sse_measurement", json("succeeded", succeeded, "id", id, "num", num));
        return reply(201, json("_status", "OK", "_id", id, "num", num));
    }

    /** The samples in mV. */
    private static double[] samples(String base64) {
        byte[] raw = Base64.getMimeDecoder().decode(base64);
        double[] x = new double[raw.length / 4];
        for (int i = 0; i < x.length; i++) {
            int count = (raw[4 * i] & 0xFF | (raw[4 * i + 1] & 0xFF) << 8 | (raw[4 * i + 2] & 0xFF) << 16 | raw[4 * i + 3] << 24) - (1 << 23);
            x[i] = count * 2.45 / 16000;
        }
        return x;
    }

    /** The result of an ECG: R peaks are the maxima above half the usual R height, at least 250 ms apart, after the
     *  baseline (the mean of the surrounding second) is taken off. Succeeded with ten beats, 60% of them regular. */
    private static JSONObject analyse(double[] x) throws JSONException {
        int n = x.length;
        double[] sum = new double[n + 1], y = new double[n];
        for (int i = 0; i < n; i++) sum[i + 1] = sum[i] + x[i];
        for (int i = 0; i < n; i++) {
            int from = Math.max(0, i - FS / 2), to = Math.min(n, i + FS / 2);
            y[i] = x[i] - (sum[to] - sum[from]) / (to - from);
        }
        double[] maxima = new double[n / (2 * FS)];
        for (int w = 0; w < maxima.length; w++) maxima[w] = Arrays.stream(y, w * 2 * FS, (w + 1) * 2 * FS).max().getAsDouble();
        Arrays.sort(maxima);
        double threshold = maxima.length == 0 ? Double.MAX_VALUE : Math.max(0.05, maxima[maxima.length / 2] / 2);
        List<Integer> peaks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (y[i] < threshold || !peaks.isEmpty() && i - peaks.get(peaks.size() - 1) < FS / 4) continue;
            int top = i;
            for (int j = i; j < Math.min(n, i + FS / 10); j++) if (y[j] > y[top]) top = j;
            peaks.add(top);
            i = top;
        }
        double[] rr = new double[Math.max(0, peaks.size() - 1)];
        for (int k = 0; k < rr.length; k++) rr[k] = (peaks.get(k + 1) - peaks.get(k)) * 1000.0 / FS;
        double[] sorted = rr.clone();
        Arrays.sort(sorted);
        double median = sorted.length == 0 ? 0 : sorted[sorted.length / 2];
        double[] regular = Arrays.stream(rr).filter(v -> Math.abs(v - median) <= 0.2 * median).toArray();
        int useful = rr.length == 0 ? 0 : 100 * regular.length / rr.length;
        double mean = Arrays.stream(regular).average().orElse(0);
        double sdnn = Math.sqrt(Arrays.stream(regular).map(v -> (v - mean) * (v - mean)).average().orElse(0));
        double residue = 0;
        for (int i = 5; i < n - 5; i++) residue += Math.pow(y[i] - Arrays.stream(y, i - 5, i + 5).average().getAsDouble(), 2);
        int noise = (int) Math.round(1000 * Math.sqrt(residue / Math.max(1, n - 10)));
        boolean succeeded = peaks.size() >= 10 && useful >= 60;
        int hr = median == 0 ? 0 : (int) Math.round(60000 / median);

        JSONObject findings = new JSONObject(), parameters = new JSONObject();
        if (succeeded) {
            parameters.put("0", json("Heart rhythm", json("1", parameter("Heart rate", "HR", hr, "bpm", 60, 100, useful),
                    "2", parameter("RR interval", "RR", (int) Math.round(mean), "ms", 600, 1000, useful),
                    "3", parameter("RR variability (SDNN)", "SDNN", (int) Math.round(sdnn), "ms", 20, 100, useful))));
            if (hr > 100 || hr < 60) {
                findings.put("0", json("Rhythm", json("1", json("code", hr > 100 ? "R00.0" : "R00.1", "name", hr > 100 ? "Tachycardia" : "Bradycardia",
                        "value", String.valueOf(useful), "threshold", 50, "measurement_method", "RR intervals", "handbook_link", ""))));
            }
        }
        JSONArray ecg = new JSONArray();
        for (int i = 0; i < Math.min(n, 10 * FS); i += 8) ecg.put((int) Math.round(1000 * y[i]));
        return json("succeeded", succeeded, "count_of_diseases", 0, "count_of_findings", findings.length(),
                "measurement_diseases", json("diseases", new JSONObject(), "findings", findings), "measurements_parameters", parameters,
                "sourcesignal_usefulpercentage_value", useful, "sourcesignal_usefulpercentage_extra", peaks.size() + " beats",
                "sourcesignal_usefulpercentage_reliability", useful, "sourcesignal_noisestd_value", noise,
                "sourcesignal_noisestd_extra", "uV", "sourcesignal_noisestd_reliability", useful,
                "ecg", new JSONArray().put(json("ecg_array_data", ecg)));
    }

    private static JSONObject parameter(String name, String shortName, int value, String units, int min, int max, int reliability) throws JSONException {
        return json("name", name, "short_name", shortName, "value", String.valueOf(value), "units", units, "norm_min", String.valueOf(min),
                "norm_max", String.valueOf(max), "reliability", reliability, "threshold", 0, "handbook_link", "");
    }
}
