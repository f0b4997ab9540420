package com.solrolix.kolibri;

import android.content.Context;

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
     * ids are offline patients, kept in patientsOffline.data; the others are in patients.data. A
     * patient missing from its base is left alone.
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
