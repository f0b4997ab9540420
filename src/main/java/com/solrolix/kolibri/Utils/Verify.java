/*
 * Saves text data to the public Downloads folder and checks parsed JSON server responses for
 * required keys. saveFile writes through MediaStore on Android 10 and later, or directly to a file
 * on older versions, then writes and closes one shared stream. verifyResponseStructure switches on
 * a numeric response type and returns 1 or 0. Some cases fall through into the next case, so a
 * failed check in one case can still pass by the next case's rule. The two methods share no state.
 */
package com.solrolix.kolibri.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Verify {

    public static final int VER_NOTIFICATION_SAVE_REPORT = 350004;

    /**
     * Creates a text file in the public Downloads directory and writes the data into it.
     */
    static public void saveFile(Context context, String filName, String data, String type) throws IOException {
        // Both branches assign this stream, so the single write and close at the end serve either
        // storage path.
        OutputStream outs;
        // Check android version
        // If it's android 10 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // On API 29 and later the file is registered through MediaStore with RELATIVE_PATH, so
            // no direct path into shared storage is built. The display name is filName alone,
            // without the type suffix the older branch appends.
            ContentValues resValue = new ContentValues();
            resValue.put(MediaStore.MediaColumns.DISPLAY_NAME, filName);
            resValue.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            resValue.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            Uri contentUri = MediaStore.Files.getContentUri("external");
            // insert returns the Uri of the new entry, which openOutputStream then opens for
            // writing.
            Uri uri = context.getContentResolver().insert(contentUri, resValue);


            outs = context.getContentResolver().openOutputStream(uri);

        } else {
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            // Here the name is filName followed by type, so "report" and ".txt" give report.txt.
            File file = new File(downloadsPath, filName + type);
            file.getAbsolutePath();
            outs = new FileOutputStream(file);
        }
        /**
         * Use OutputStream for writing
         */
        outs.write(data.getBytes());
        // An IOException from the open, write or close calls propagates to the caller. getBytes
        // encodes with the platform default charset.
        outs.close();

    }

    /**
     * Checks that the response of the given connection type has the expected structure.
     * Returns 1 if it does, 0 otherwise.
     */
    public static int verifyResponseStructure(int type, JSONObject response, int KOCHS_ID) {
        // The non-short-circuit & evaluates every has() call, but the boolean result is the same
        // as with &&. Any type without a case reaches default and returns 0.
        switch (type) {
            case 9302:{
                // Type 9302 needs token, _status and user_id at the top level of the response.
                if (response.has("token") & response.has("_status") & response.has("user_id")){
                    return 1;
                }
                else {
                    return 0;
                }
            }
            // If any of these fields is missing, this case does not return 0. Control falls
            // through into case 13, so a response whose first _items element has _id still yields
            // 1.
            case 2:{
                if (response.has("_etag") &
                        response.has("num") &
                        response.has("_id") &
                        response.has("_patient_id") &
                        response.has("_updated") &
                        response.has("count_of_diseases") &
                        response.has("timestamp") &
                        response.has("timezone") &
                        response.has("count_of_findings") &
                        response.has("succeeded") &
                        response.has("viewed") &
                        response.has("sourcesignal_usefulpercentage_value") &
                        response.has("sourcesignal_noisestd_value") &
                        response.has("executor") &
                        response.has("measurements_parameters")){
                    return 1;
                }
                // Otherwise fall back to the item id check
            }
            case 13:{
                try {
                    // getJSONArray throws JSONException when _items is absent or not an array, and
                    // getJSONObject(0) throws on an empty array. Either way the catch is reached
                    // and 0 is returned.
                    JSONArray array = response.getJSONArray("_items");
                    if (array.getJSONObject(0).has("_id")){
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
            case 3:{
                try {
                    // The result is discarded. The call throws JSONException when _items is
                    // missing or not an array, which leads to 0.
                    response.getJSONArray("_items");
                    // This read also throws when _meta is missing or not an object. A 1 then needs
                    // page, max_results and total inside _meta.
                    JSONObject meta = response.getJSONObject("_meta");
                    if(response.has("_items") & response.has("_meta") ){
                        if (meta.has("page") & meta.has("max_results") ){
                            if (meta.has("total")){
                                return 1;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
            case 4:{
                // Type 4 checks twelve top-level keys, and all of them must be present.
                if (response.has("activated") &
                        response.has("balance") &
                        response.has("failed_tests") &
                        response.has("free_tests") &
                        response.has("free_tests_left") &
                        response.has("full_name") &
                        response.has("login_email") &
                        response.has("successful_test") &
                        response.has("bonus_measurement") &
                        response.has("bonus_staff") &
                        response.has("bonus_patient") &
                        response.has("user_type")){
                    return 1;
                }
                return 0;
            }
            // Types 5 and 6 accept any response without inspecting it.
            case 5:{
                return 1;
            }
            case 6:{
                return 1;
            }
            case 7:{
                try {
                    JSONArray array = response.getJSONArray("_items");
                    // Only the first item is checked; later items are not examined.
                    JSONObject patientInfo = array.getJSONObject(0);
                    if (patientInfo.has("_id") & patientInfo.has("age") & patientInfo.has("birth_day") & patientInfo.has("full_name") ){
                        if (patientInfo.has("responsible")& patientInfo.has("weight")& patientInfo.has("sex")& patientInfo.has("phone")& patientInfo.has("height")){
                            return 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
            case 11:{
                try {
                    JSONArray array = response.getJSONArray("_items");
                    // All eleven keys must be on the first item of _items for a 1.
                    JSONObject settings = array.getJSONObject(0);
                    if (settings.has("_id") & settings.has("failed_tests") & settings.has("free_tests_left") & settings.has("full_name") ){
                        if (settings.has("login_email")& settings.has("sex")& settings.has("phone")& settings.has("test_units") & settings.has("language") & settings.has("exist_patient")){
                            if (settings.has("successful_test")){
                                return 1;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
            case 12:{
                try {
                    JSONArray array = response.getJSONArray("_items");
                    // Reads the plan object nested in the first item; if plan is missing or not an
                    // object, this throws.
                    JSONObject tariffPlan = array.getJSONObject(0).getJSONObject("plan");
                    if (tariffPlan.has("test_price") & tariffPlan.has("price_per_self_patient") & tariffPlan.has("price_per_staff") & tariffPlan.has("name")){
                        return 1;
                    }
                    return 0;
                } catch (JSONException e) {
                    // After a JSONException there is no return, so execution falls through into
                    // case 8. For example, an _items[0] without plan still returns 1 if that item
                    // has country, currency, language and test_units. When plan exists but lacks a
                    // price key, 0 is returned before any exception.
                    e.printStackTrace();
                }
                // On a parse error fall back to the settings check
            }
            case 8:{
                try {
                    JSONArray array = response.getJSONArray("_items");
                    JSONObject plan = array.getJSONObject(0);
                    // A 1 requires country, currency, language and test_units on _items[0]. A
                    // missing or empty _items is caught and yields 0.
                    if (plan.has("country") & plan.has("currency") & plan.has("language") ){
                        if (plan.has("test_units")){
                            return 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;

            }
            default:{
                return 0;
            }
        }
    }

}
