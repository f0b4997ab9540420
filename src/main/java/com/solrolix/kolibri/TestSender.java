package com.solrolix.kolibri;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Saves measurements taken by hand into the patient's stored record. So far there is one: the
 * weight confirmed in ActivityPatient's dialog, {"weight": {"value": kilograms, "unit": unit shown}}.
 */
public class TestSender {

    /**
     * For a patient known to the server, stamped now. The last result (test) is not needed: the
     * weight goes into the patient's record, not into a result.
     */
    public static void saveMeasurementToBase(HashMap test, LinkedHashMap data, int patientId, Context context) {
        saveMeasurementToBase(data, patientId, System.currentTimeMillis(), context);
    }

    /**
     * The record's weight becomes the measured one in the record's own unit (lb by the factor the
     * upload uses) and its _updated the measurement time, so ActivityPatient shows the weight, the
     * next test is recorded with it, and the weight prompt stays away for another 5 days. Negative
     * ids are offline patients, kept in patientsOffline.data; the others are in patients.data and
     * the server's record, which gets the weight too (sendWeight). A patient missing from its base
     * is left alone.
     */
    public static void saveMeasurementToBase(Map data, int patientId, long time, Context context) {
        File file = new File(context.getFilesDir(), patientId < 0 ? "patientsOffline.data" : "patients.data");
        LinkedHashMap base = null;
        if (file.exists()) {
            base = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, context);
        }
        Map weight = (Map) data.get("weight");
        if (base == null || !base.containsKey(patientId) || weight == null) return;
        LinkedHashMap<String, String> patient = (LinkedHashMap<String, String>) ((Map) base.get(patientId)).get("data");
        double kg = (Double) weight.get("value");
        patient.put("weight", "" + ("kg".equals(patient.get("weight_unit")) ? kg : Math.round(kg * 2.2046223302272 * 10) / 10.0));
        patient.put("_updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
        save(file, base, context);
        if (patientId > 0) sendWeight(patientId, patient, context);
    }

    /**
     * PATCHes the record's new weight to the server with the record's _etag, as the medical card's
     * save does, and keeps the reply's _etag and _updated in patients.data, so that the next PATCH
     * of the patient carries the current tag and the patient list's reload keeps the weight.
     */
    private static void sendWeight(int patientId, Map<String, String> patient, Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("weight", Double.parseDouble(patient.get("weight")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String etag = patient.get("_etag");
        RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PATCH, KolibriApp.domain + "/api/patient/" + patientId, body,
                response -> {
                    queue.stop();
                    LinkedHashMap base = ActivityMedicalCard.LoadPatients(context);
                    if (base == null || !base.containsKey(patientId)) return;
                    Map<String, String> data = (Map<String, String>) ((Map) base.get(patientId)).get("data");
                    data.put("_etag", response.optString("_etag"));
                    data.put("_updated", response.optString("_updated"));
                    save(new File(context.getFilesDir(), "patients.data"), base, context);
                }, error -> {
                    queue.stop();
                    error.printStackTrace();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + context.getSharedPreferences("l", 0).getString("token", ""));
                headers.put("If-Match", etag);
                return headers;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(KolibriApp.retryPolicy);
        queue.add(request);
    }

    private static void save(File file, LinkedHashMap base, Context context) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(base);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        KolibriApp.cryptoUtils.encryptFile(file, context);
    }
}
