/*
 * Saves the self-patient reply to userpatient.data in the app's files directory, passes that file
 * to KolibriApp.cryptoUtils.encryptFile and then sets flag_response on the activity.
 */
package com.solrolix.kolibri;

import com.android.volley.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public final class ActivityLoginSelfPatientListener implements Response.Listener {
    public final ActivityLogin activity;
    public ActivityLoginSelfPatientListener(ActivityLogin activity) { this.activity = activity;}

    public final void onResponse(Object object) {
        JSONObject jsonObj = (JSONObject) object;
        jsonObj.toString();
        new File(activity.context.getFilesDir(), "").mkdir();
        final File storefile = new File(activity.context.getFilesDir(), "userpatient.data");
        if (storefile.exists()) {
            storefile.delete();
        }
        try {
            ObjectOutputStream ostream = new ObjectOutputStream(new FileOutputStream(storefile));
            // The JSON text is written as a serialized Java String, so a reader must use
            // ObjectInputStream.readObject rather than read plain text.
            ostream.writeObject(jsonObj.toString());
            ostream.close();
            KolibriApp.cryptoUtils.encryptFile(storefile, activity.context);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException removes the partly written file; encryptFile is reached only
            // after the stream was written and closed.
            storefile.delete();
        }

        // Set once the reply is handled, also when the write failed, so that the login goes on.
        activity.flag_response = true;
    }

}
