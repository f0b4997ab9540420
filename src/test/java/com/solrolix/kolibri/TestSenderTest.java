/*
 * Checks that saving a weight for an offline patient rewrites that patient's encrypted record. It
 * writes a serialized patient map to patientsOffline.data and encrypts it with a fresh CryptoUtils
 * set on KolibriApp. It then passes a kilogram value tagged with the pound unit to
 * TestSender.saveMeasurementToBase. Finally it decrypts the same file with that same instance and
 * reads back the stored weight and timestamp.
 */
package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrolix.kolibri.Utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class TestSenderTest {

    @Test
    public void confirmedWeightGoesIntoThePatientRecordInItsUnit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // KolibriApp.cryptoUtils is shared static state; it is set before any encrypting so that
        // the write, the save and the read below all go through this one instance.
        KolibriApp.cryptoUtils = new CryptoUtils();
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("weight", "150.0");
        data.put("weight_unit", "lb");
        data.put("_updated", "2020-01-01 10:00:00");
        LinkedHashMap<String, Object> patient = new LinkedHashMap<>();
        patient.put("data", data);
        LinkedHashMap<Integer, LinkedHashMap<String, Object>> patients = new LinkedHashMap<>();
        patients.put(-15, patient); // an offline patient: no server is asked
        File file = new File(context.getFilesDir(), "patientsOffline.data");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject(patients);
        out.close();
        KolibriApp.cryptoUtils.encryptFile(file, context);

        // what ActivityPatient's weight dialog passes for 160 lb
        LinkedHashMap<String, Object> weight = new LinkedHashMap<>();
        // 160 / 2.2046223302272 is about 72.57, a value in kilograms. The assertion below expects
        // "160.0", so the stored weight must be converted back into the unit given under "unit".
        weight.put("value", 160 / 2.2046223302272);
        weight.put("unit", "lb");
        LinkedHashMap<Object, Object> measurement = new LinkedHashMap<>();
        measurement.put("weight", weight);
        TestSender.saveMeasurementToBase(null, measurement, -15, context);

        LinkedHashMap stored = (LinkedHashMap) ((LinkedHashMap) ((LinkedHashMap) KolibriApp.cryptoUtils
                .decryptObjectFromFileData(file, context)).get(-15)).get("data");
        assertEquals("160.0", stored.get("weight"));
        // The old "_updated" value from 2020 must be replaced with the current date. Only the
        // yyyy-MM-dd prefix is compared, so the time of day is not checked.
        assertTrue(((String) stored.get("_updated")).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }
}
