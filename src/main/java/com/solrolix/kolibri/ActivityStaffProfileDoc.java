/*
 * Lets the user edit one medical staff record (name, phone, gender) that is cached on the device,
 * sends the changes to the server as a PATCH, then rebuilds the local staff cache and returns to
 * the staff screen. onCreate fills the form from the cached record and wires the save button. The
 * button's background thread calls patchStaff, waits on volatile flags that the Volley listeners
 * set on the main thread, then calls staff and waits again. Results reach the UI through mHandler
 * messages: 1 opens ActivityStaff for the same id, and 2 shows an error toast. staff reuses the
 * sharedPreferences field that patchStaff assigns, so it must run after patchStaff, which the save
 * thread ensures.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStaffProfileDoc extends AppCompatActivity {
    public FloatingActionButton saveFab;
    public Context mContext;
    public EditText editTextName, emailEditText, phoneNumberEditText;
    public Spinner genderSpinner;
    public Handler mHandler;
    public SharedPreferences sharedPreferences;
    public RequestQueue requestQueue;
    public String requestBody;
    public Toolbar toolbar;
    public JSONObject tempObj;
    /**
     * Starts as the whole cached map from ActivityStaffList.LoadStaff. onCreate then narrows it to
     * the inner "data" map of the edited record, whose "_etag" patchStaff sends as If-match.
     */
    public LinkedHashMap staff;
    /**
     * Id of the edited record, taken from the "staff_id" intent extra. It stays a string for the
     * URL and the intent extras and is parsed to an int only to look up the cached map.
     */
    public String staff_id;
    /**
     * The staff response parser writes the "_id" of each item here in turn and uses it as that
     * item's key in the rebuilt cache map.
     */
    public int patId = 0;
    /**
     * Set true by either listener of the request in flight and polled by the save thread. It is
     * volatile so the polling thread sees writes made on the main thread.
     */
    public volatile boolean flag_response = false;
    /**
     * Set only by the PATCH error listener. It is reset at the start of each save so a failure
     * from an earlier attempt does not end the new wait at once.
     */
    public volatile boolean flag_error = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addstaff);
        mContext = getApplicationContext();
        Intent i = getIntent();
        staff_id = i.getStringExtra("staff_id");
        requestQueue = Volley.newRequestQueue(this);

        saveFab = findViewById(R.id.saveFab);
        editTextName = findViewById(R.id.editTextName);
        emailEditText = findViewById(R.id.emailEditText);
        TextView genderSpinnerDefine = findViewById(R.id.genderTextView);
        genderSpinner = findViewById(R.id.genderSpinner);
        phoneNumberEditText = findViewById(R.id.phoneNumberEditText);
        toolbar = (Toolbar) findViewById(R.id.toolbar1);

        // The email field is shown but not editable, and patchStaff never sends it. It is still
        // validated on save, so a cached login_email that fails the pattern blocks saving.
        emailEditText.setEnabled(false);

        genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.gender, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
        // Position 2 is the default; the switch on "sex" further down replaces it once the record
        // is loaded.
        genderSpinner.setSelection(2);

        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // valid1 requires a non-empty name and valid2 checks the read-only email with
                // isValidEmail. Each field is recolored on its own, so only the failing ones turn
                // red.
                boolean valid1 = !editTextName.getText().toString().equals("");
                boolean valid2 = isValidEmail(emailEditText.getText());

                if (!valid1) {
                    editTextName.setTextColor(Color.RED);
                } else {
                    editTextName.setTextColor(Color.BLACK);
                }
                if (!valid2) {
                    emailEditText.setTextColor(Color.RED);
                } else {
                    emailEditText.setTextColor(Color.BLACK);
                }

                // Network calls run off the main thread here. The thread only blocks while
                // polling, and all UI work is handed back through mHandler.
                if (valid1 & valid2) {

                    // Send the changes, then reload the staff list before returning
                    Thread postData = new Thread(new Runnable() {
                        public void run() {
                            flag_error = false;
                            try {
                                patchStaff(staff_id);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Poll every 20 ms until the PATCH listener sets flag_response or the
                            // error listener sets flag_error. Both flags are volatile fields written
                            // on the main thread and read here.
                            while (!flag_response) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (flag_error) {
                                    break;
                                }
                            }
                            // On a PATCH failure no reload happens and message 2 shows the error
                            // toast; the form stays open for another try.
                            if (flag_error) {
                                mHandler.sendEmptyMessage(2);
                            } else {

                                try {
                                    // flag_response is still true from the PATCH response, so it
                                    // must be cleared before staff(), or the next loop would exit
                                    // at once.
                                    flag_response = false;
                                    staff();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // This loop has no error exit because the staff error listener
                                // also sets flag_response. A failed reload therefore still ends
                                // the wait, and message 1 still navigates away.
                                while (!flag_response) {
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                mHandler.sendEmptyMessage(1);
                            }
                        }
                    });
                    postData.start();

                } else {

                    Toast toast = Toast.makeText(mContext,
                            R.string.incorrect_input, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // The cache is keyed by integer record id, and each entry holds a "data" map of string
        // fields, the shape staff() writes. A non-numeric staff_id throws NumberFormatException,
        // and an id missing from the cache yields null, which fails on the next get.
        staff = ActivityStaffList.LoadStaff(mContext);
        LinkedHashMap thisstaff = (LinkedHashMap) staff.get(Integer.parseInt(staff_id));
        thisstaff = (LinkedHashMap) thisstaff.get("data");
        staff = thisstaff;

        editTextName.setText((String) staff.get("full_name"));
        emailEditText.setText((String) staff.get("login_email"));
        toolbar.setTitle(getString(R.string.INFORMATION) + ": " + (String) staff.get("full_name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Spinner positions follow this mapping: 0 for "female", 1 for "male", 2 for any other
        // value. A record without "sex" gives null here, and switching on a null string throws
        // NullPointerException.
        switch ((String) staff.get("sex")) {
            case "male":
                genderSpinner.setSelection(1);
                break;
            case "female":
                genderSpinner.setSelection(0);
                break;
            default:
                genderSpinner.setSelection(2);
                break;
        }

        // Cached values come from JSONObject.getString, which turns a JSON null into the text
        // "null", so that text is mapped back to an empty field.
        if (!((String) staff.get("phone")).equals("null")) {
            phoneNumberEditText.setText((String) staff.get("phone"));
        } else {
            phoneNumberEditText.setText("");
        }

        // Created in onCreate on the main thread, so handleMessage runs there and may touch views
        // and start activities. Message 44 is handled here but is not sent anywhere in this class.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Intent i;
                switch (msg.what) {
                    case (1):
                        i = new Intent(ActivityStaffProfileDoc.this, ActivityStaff.class);
                        i.putExtra("staff_id", staff_id);
                        startActivity(i);
                        finish();
                        break;
                    case (2): {
                        Toast toast = Toast.makeText(ActivityStaffProfileDoc.this,
                                getString(R.string.error_toast), Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    }
                    case (44): {
                        Toast toast = Toast.makeText(ActivityStaffProfileDoc.this,
                                getString(R.string.balance_low_nofree_add_staff_toast), Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    }
                }
                // Returning false lets the Handler's own handleMessage run as well, which does
                // nothing in a plain Handler.
                return false;
            }
        });


    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause and resume is reported to KolibriApp, and every resume also calls
        // PinCodeUtils.biometricAccess for this activity.
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(ActivityStaffProfileDoc.this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through the same confirmation dialog as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation. YES discards unsaved edits and opens ActivityStaff for
        // the same id, and NO only closes the dialog. super.onBackPressed is never called, so back
        // cannot finish the activity without the dialog.
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(ActivityStaffProfileDoc.this);
        alert_dialog.setMessage(R.string.back_pressed_promt);
        alert_dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ActivityStaffProfileDoc.this, ActivityStaff.class);
                i.putExtra("staff_id", staff_id);
                startActivity(i);
                finish();
            }
        });
        alert_dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alert_dialog.create();
        dialog.show();
    }

    /**
     * Returns false for null; otherwise the whole text must match Patterns.EMAIL_ADDRESS, so an
     * empty field is invalid too.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Splits on hyphens and parses the first three pieces in order, e.g. "12-3-45" gives {12, 3,
     * 45}. Extra pieces are ignored, fewer than three throw NoSuchElementException, and a
     * non-number throws NumberFormatException.
     */
    public int[] parseDate(String input) {
        int[] out = new int[3];
        StringTokenizer tokens = new StringTokenizer(input, "-");
        String first = tokens.nextToken();
        String second = tokens.nextToken();
        String third = tokens.nextToken();
        out[0] = Integer.parseInt(first);
        out[1] = Integer.parseInt(second);
        out[2] = Integer.parseInt(third);
        return out;
    }

    /**
     * Builds the PATCH body from the current form and queues the request. The call returns at
     * once; the outcome arrives later on the main thread through the listeners, which set
     * flag_response or flag_error.
     */
    public void patchStaff(String staff_id) throws IOException, JSONException {

        String url = KolibriApp.domain + "/api/medical_staff/" + staff_id;
        JSONArray tempJSONArray = new JSONArray();
        tempObj = new JSONObject();
        tempObj.put("full_name", editTextName.getText().toString());
        tempObj.put("phone", phoneNumberEditText.getText().toString());
        // Only positions 0 and 1 send "sex"; with position 2 the key is left out of the body. For
        // example, name "A", an empty phone and position 1 give
        // {"full_name":"A","phone":"","sex":"male"}.
        if (genderSpinner.getSelectedItemPosition() == 0) {
            tempObj.put("sex", "female");
        } else if (genderSpinner.getSelectedItemPosition() == 1) {
            tempObj.put("sex", "male");
        }
        requestBody = tempObj.toString();

        // Assigned here and reused by staff() for its token header, which is why staff() needs
        // patchStaff to have run first.
        sharedPreferences = getSharedPreferences("l",
                Context.MODE_PRIVATE);
        // The JSON request object passed in is null, so the body comes from the getBody override
        // below, which sends requestBody as UTF-8 bytes.
        JsonObjectRequest stringRequest = new JsonObjectRequest
                (Request.Method.PATCH, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String Response = response.toString();
                                // Only the arrival of a success response matters here; its content
                                // is not read.
                                flag_response = true;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // flag_error is set before any status check, so every error ends
                                // the save thread's wait and makes it send message 2. That
                                // includes errors with no network response, such as a timeout. For
                                // the listed status codes this listener also sends message 2
                                // itself.
                                flag_error = true;
                                Log.e("VOLLEY", error.toString());

                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse == null) {
                                    return;
                                }
                                byte[] htmlBodyBytes = networkResponse.data;
                                if (htmlBodyBytes != null) {
                                    switch (networkResponse.statusCode) {
                                        case 400:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 401:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 422:
                                            String htmlBodyError = new String(htmlBodyBytes);
                                            break;
                                        case 500:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 502:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 406:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                    }
                                }
                            }
                        }) {
                    @Override
                    public byte[] getBody() {
                        try {
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                            return null;
                        }
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                        // If-match carries the _etag of the cached record, following HTTP If-Match
                        // semantics, so the change is tied to the version that was loaded.
                        params.put("If-match", (String) staff.get("_etag"));
                        return params;
                    }

                };
        // Caching is off so each call reaches the server; the retry policy is shared through
        // KolibriApp.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(stringRequest);
    }

    public void staff() throws IOException {
        // Asks only for full_name, sex, login_email and phone, and only for records whose _deleted
        // is false. The quotes in the projection are URL-encoded as %22.
        String url = KolibriApp.domain + "/api/medical_staff?projection={%22full_name%22:1,%22sex%22:1,%22login_email%22:1,%22phone%22:1}&where=_deleted==false";

        JsonObjectRequest stringRequest = new JsonObjectRequest
                (Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String Response = response.toString();
                                try {
                                    // Rebuilds the whole cache in the shape onCreate reads: record
                                    // id mapped to a map with a single "data" entry that holds
                                    // every field as a string.
                                    LinkedHashMap<Integer, LinkedHashMap> staff = new LinkedHashMap<Integer, LinkedHashMap>();
                                    LinkedHashMap<String, LinkedHashMap> staffItem = new LinkedHashMap<String, LinkedHashMap>();
                                    LinkedHashMap<String, String> staffData = new LinkedHashMap<String, String>();

                                    JSONArray items = response.getJSONArray("_items");
                                    for (int i = 0; i < items.length(); ++i) {
                                        JSONObject patientListItem = items.getJSONObject(i);
                                        Iterator<?> keys = patientListItem.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next().toString();
                                            if (key.equals("_id")) {
                                                // patId comes from the item's "_id". Every field,
                                                // _id included, is also copied as a string into
                                                // staffData.
                                                patId = patientListItem.getInt(key);
                                            }
                                            staffData.put(key, patientListItem.getString(key));
                                        }
                                        // Each record gets a lastsync timestamp taken at the
                                        // moment it was parsed.
                                        staffData.put("lastsync", (new Timestamp(new Date().getTime())).toString());
                                        staffItem.put("data", staffData);
                                        staff.put(patId, staffItem);
                                        // Fresh maps are created for each item because the
                                        // previous ones are now held inside the staff map.
                                        staffData = new LinkedHashMap<String, String>();
                                        staffItem = new LinkedHashMap<String, LinkedHashMap>();
                                    }
                                    File movDir = new File(mContext.getFilesDir(), "");
                                    movDir.mkdir();
                                    // Any old file is deleted and fully rewritten with the
                                    // serialized map, which is then passed to
                                    // KolibriApp.cryptoUtils.encryptFile.
                                    File file = new File(mContext.getFilesDir(), "staff.data");

                                    if (file.exists())
                                        file.delete();
                                    try {
                                        ObjectOutputStream oos = new ObjectOutputStream(
                                                new FileOutputStream(file));
                                        oos.writeObject(staff);
                                        oos.close();
                                    } catch (FileNotFoundException fnfe) {
                                        fnfe.printStackTrace();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                    KolibriApp.cryptoUtils.encryptFile(file, mContext);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Set after parsing whether or not it succeeded, so a malformed
                                // response still releases the waiting thread.
                                flag_response = true;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("VOLLEY", error.toString());
                                // Errors here set flag_response, not flag_error, so the save
                                // thread treats a failed reload as finished and still navigates
                                // with message 1. The listed status codes also post message 2.
                                flag_response = true;
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse == null) {
                                    return;
                                }
                                byte[] htmlBodyBytes = networkResponse.data;
                                if (htmlBodyBytes != null) {
                                    switch (networkResponse.statusCode) {
                                        case 400:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 401:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 422:
                                            String htmlBodyError = new String(htmlBodyBytes);
                                            break;
                                        case 500:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 502:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                        case 406:
                                            mHandler.sendEmptyMessage(2);
                                            break;
                                    }
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();
                        // Sends only the bearer token, read from the sharedPreferences field that
                        // patchStaff assigns.
                        params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
                        return params;
                    }
                };
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(KolibriApp.retryPolicy);
        requestQueue.add(stringRequest);
    }
}
