/*
 * Checks CryptoUtils on files in the app's files directory under Robolectric. A file written in
 * plain form is encrypted in place by encryptFile. It must then no longer contain its text, yet
 * must decrypt back to the same object or string. One test reads the file back with a second
 * CryptoUtils instance. The other checks that decryptStringFromFileData returns the text both when
 * the file held raw characters and when it held a Java-serialized String.
 */
package com.solrolix.kolibri.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void patientsFileIsStoredEncryptedAndReadBackAfterRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("full_name", "Ann Lee");
        LinkedHashMap<String, Object> patient = new LinkedHashMap<>();
        patient.put("data", data);
        LinkedHashMap<Integer, LinkedHashMap<String, Object>> patients = new LinkedHashMap<>();
        patients.put(15, patient);
        // written and encrypted in place as ActivityAddPatient does
        File file = new File(context.getFilesDir(), "patients.data");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject(patients);
        out.close();
        // encryptFile replaces the plain contents at the same path, so the file checked below
        // holds only the encrypted form.
        new CryptoUtils().encryptFile(file, context);

        FileInputStream in = new FileInputStream(file);
        byte[] stored = new byte[(int) file.length()];
        in.read(stored);
        in.close();
        // ISO-8859-1 maps each byte to exactly one char, so any ciphertext decodes without loss. A
        // leftover plaintext name would therefore still appear as a substring.
        assertFalse(new String(stored, "ISO-8859-1").contains("Ann Lee"));
        // a new instance, as after a restart, takes the key kept in the preferences
        assertEquals(patients, new CryptoUtils().decryptObjectFromFileData(file, context));
    }

    @Test
    public void userDataReadsBackAsTextInBothFormsItIsWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CryptoUtils cryptoUtils = new CryptoUtils();
        File file = new File(context.getFilesDir(), "user.data");
        // user() writes the response as text
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
        writer.write("{\"_items\":[{\"email\":\"a@b.c\"}]}");
        writer.close();
        // The plain file holds only UTF-8 text with no serialization header, so this case covers
        // the raw-text form.
        cryptoUtils.encryptFile(file, context);
        assertEquals("{\"_items\":[{\"email\":\"a@b.c\"}]}", cryptoUtils.decryptStringFromFileData(file, context));
        // getStaffProfile writes it as a serialized String
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        out.writeObject("{\"login_email\":\"a@b.c\"}");
        out.close();
        cryptoUtils.encryptFile(file, context);
        // The serialized form has an object-stream header in front of the text, yet the result
        // must equal the bare JSON. decryptStringFromFileData therefore has to recognize both
        // forms.
        assertEquals("{\"login_email\":\"a@b.c\"}", cryptoUtils.decryptStringFromFileData(file, context));
    }
}
