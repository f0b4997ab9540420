/*
 * Displays the latest stored test result for the selected patient and lets the user export or
 * share it as a PDF, CSV, email, QR code or FTP/SSH upload. onCreate decrypts the saved result
 * map, fills the header views and the expandable parameter list, and may mark the test as viewed
 * on the server and start an upload. Every network call goes through one lazily created Volley
 * queue that each callback stops again. Every background thread or callback reports back by
 * sending a numbered message to the single handler, which owns the one shared dialog slot. Back
 * navigation can first ask a remote user for a test status, then opens the remote or archive
 * screen.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BarcodeFormat;
import com.solrolix.kolibri.Adapters.ResultsExpandableListAdapter;
import com.solrolix.kolibri.Network.BinaryRequest;
import com.solrolix.kolibri.Network.CustomRetryPolicyJava;
import com.solrolix.kolibri.Network.MyFtpClient;
import com.solrolix.kolibri.UI.PinCodeUtils;
import com.solrolix.kolibri.Utils.PDFCreator;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityResult extends AppCompatActivity {

    /**
     * Set to the application context in onCreate and used by background threads, Volley queue
     * creation and FileProvider, while every dialog is built on ActivityResult.this because a
     * dialog needs an activity context.
     */
    public Context context;

    /**
     * ECG samples filled by getTestECG from the first element of the response's ecg array; null
     * until that callback succeeds, and handed to PDFCreator when the PDF is built on the device.
     */
    public JSONArray PDF_ECG;
    /**
     * Whole decrypted result for patient_id, holding a TestInfo map and a Parameters map; the CSV
     * exporters receive it again as their test argument.
     */
    public HashMap test;
    public LinkedHashMap testInfo;  //Stored test info
    /**
     * Parameter groups in insertion order: each key is a group name shown as a list group, each
     * value a List of String[] rows whose elements 2, 3 and 8 are written to CSV, so every row
     * needs at least nine elements.
     */
    public LinkedHashMap parameters;  //Stored test parameters

    public TextView _id, _updated, _patient_id, signal, status_textView, count_of_diseases;
    public TextView custom_glucose, custom_pressure;
    /**
     * patient_id comes from the selfpatient preference and keys the stored results map; user_type
     * decides the toolbar layout and whether changeViewStatus puts viewed in its body.
     */
    public int patient_id, user_type;

    public File pdfFile;

    public Toolbar toolbar;
    public ImageView toolbarGenderImage;
    public TextView patientName;
    public RequestQueue requestQueue;
    public Handler handler;
    private Runnable retryAction;
    public String gend, bd, pat_name;

    /**
     * remote comes from remoteflag: it suppresses the automatic view mark and upload in onCreate,
     * always shows the status line and enables the status prompt on back; in status_text both ""
     * and "null" mean no status is set.
     */
    public boolean remote = false;
    public String status_text = "";
    public boolean remote_viewed = false;

    public AlertDialog.Builder email, resultItem;
    public AlertDialog.Builder qr;
    public AlertDialog.Builder wait;
    public Bitmap qr_for_patient;

    /**
     * Single shared slot for the dialog currently shown; most handler branches dismiss whatever it
     * holds before replacing it, which is how the wait dialog gets closed when a result arrives.
     */
    public AlertDialog dialog;
    /**
     * Entity tag read from TestInfo and sent as If-Match on the PATCH requests, so the server only
     * applies a change to the record version it matches; stays null when TestInfo has no _etag.
     */
    public String _etag;

    /**
     * flagcvsupload gates saveEcgToFtp, which polls until it is true; flag_response_ecg is set by
     * getTestECG's success callback and ends the wait loop in the PDF menu action.
     */
    public boolean flagcvsupload = false;
    public volatile boolean flag_response_ecg = false;
    private volatile boolean ecg_request_failed = false;
    /**
     * Group names taken from the Parameters keys in their stored order, shared by the list adapter
     * and PDFCreator.
     */
    public ArrayList Groups;
    public ExpandableListView expandableListView;
    /**
     * Upload base name patient__testId__num, e.g. patient 42, id abc and num 7 give 42__abc__7,
     * which becomes 42__abc__7.csv and 42__abc__7.inp.
     */
    public String ftp_filename;


    /**
     * Decrypts the whole file into a map keyed by patient id and returns that patient's entry, or
     * null when the file is absent, decryption yields null or no entry exists. The int argument is
     * boxed to Integer for containsKey, so stored keys must be Integer to match. onCreate uses the
     * result without a null check, so an entry must already be saved before this activity starts.
     */
    public static HashMap loadLastResultData(String filename, int patient_id, Context ctx) {
        HashMap testData = null;
        (new File(ctx.getFilesDir(), "")).mkdirs();
        File file = new File(ctx.getFilesDir(), filename);
        if (file.exists()) {
            testData = (HashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, ctx);
        }
        if (testData != null && testData.containsKey(patient_id)) {
            return (HashMap) testData.get(patient_id);
        } else return null;
    }


    //Method to get intent for openFile
    public static Intent openFile(Context ctx, File f) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must equal the one declared for the FileProvider in the manifest and the
        // file must lie under a path that provider exposes, otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(ctx, "com.solrolix.kolibri.provider", f);
        // Without the read grant the receiving PDF viewer could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String mimeType = "application/pdf";
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * Builds an 800 by 800 pixel QR bitmap from KolibriApp.thai_url followed by the code and a
     * fixed notice text; returns null if encoding throws, and message 10 then shows an empty
     * image.
     */
    public static Bitmap generateQrCode(String randCode) {
        String url = KolibriApp.thai_url + randCode + "{\n\nYour User ID: " + randCode + "\n\nBy following this link you are leaving the Kolibri App to a third party website.\n" +
                "Kolibri does not take responsibility for information provided elsewhere, other than its official App and platform\n" +
                "The current link related to Faculty of Medicine and Public Health, Chulabhorn Royal Academy, focusing on covid-19 research.}";

        Bitmap bitmap;
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // The whole url string, appended notice included, is encoded, so longer text yields a
            // denser QR matrix at the same pixel size.
            bitmap = barcodeEncoder.encodeBitmap(url, BarcodeFormat.QR_CODE, 800, 800);
        } catch (Exception e) {
            return null;
        }
        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);
        Intent intent = getIntent();
        this.context = getApplicationContext();

        // Three values from the "l" preferences: the patient whose result to load (0 if unset),
        // whether the remote flow is active, and the display name, which defaults to the text "0".
        patient_id = getSharedPreferences("l", Context.MODE_PRIVATE).getInt("selfpatient", 0);
        remote = getSharedPreferences("l", Context.MODE_PRIVATE).getBoolean("remoteflag", false);
        pat_name = getSharedPreferences("l", Context.MODE_PRIVATE).getString("pat_name", "0");
        _id = findViewById(R.id._id);
        signal = findViewById(R.id.signal);
        _updated = findViewById(R.id._updated);
        count_of_diseases = findViewById(R.id.count_of_diseases);
        _patient_id = findViewById(R.id._patient_id);
        custom_glucose = findViewById(R.id.custom_glucose);
        custom_pressure = findViewById(R.id.custom_pressure);
        status_textView = findViewById(R.id.status_text);
        // The patient line is always visible; the glucose and pressure lines start hidden and
        // nothing here makes them visible, even when their text is set below.
        _patient_id.setVisibility(View.VISIBLE);
        custom_glucose.setVisibility(View.GONE);
        custom_pressure.setVisibility(View.GONE);

        //UI
        toolbar = (Toolbar) findViewById(R.id.toolbar1);
        // Name, gender and birth date for the header and the CSV exports come from the "Klbr"
        // preferences, not from "l".
        SharedPreferences userInfo = getSharedPreferences("Klbr", 0);
        toolbarGenderImage = findViewById(R.id.toolbarGenderImage);
        patientName = findViewById(R.id.patientName);


        boolean flagcvsupload = this.getSharedPreferences("l", Context.MODE_PRIVATE).getBoolean("autoUploadToFtp", false);

        user_type = this.getSharedPreferences("l", Context.MODE_PRIVATE).getInt("user_type", 0);
        // user_type 2 shows only the test number as toolbar title and hides the gender icon and
        // name; every other type shows the patient header.
        if (user_type != 2) {
            toolbar.setTitle("");

            String ptName = userInfo.getString("name", "");
            // gend and bd are kept in fields because the CSV builders read them later; for
            // user_type 2 they are never assigned and stay null.
            gend = userInfo.getString("pol", "");
            bd = userInfo.getString("bd", "");

            patientName.setText(ptName);
            // Any value other than "male", including an empty preference, falls through to the
            // female icon.
            switch (gend) {

                case "male":
                    toolbarGenderImage.setImageDrawable(getDrawable(R.drawable.male));
                    break;
                case "female":
                    toolbarGenderImage.setImageDrawable(getDrawable(R.drawable.female));
                    break;
                default:
                    toolbarGenderImage.setImageDrawable(getDrawable(R.drawable.female));
                    break;
            }
        } else {
            toolbar.setTitle(getString(R.string.TEST_NUMBER));
            toolbarGenderImage.setVisibility(View.GONE);
            patientName.setVisibility(View.GONE);

        }

        setSupportActionBar(toolbar);


        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // calls must follow it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // The stored entry must exist; a null result fails as soon as TestInfo is read from it.
        test = (HashMap) ActivityResult.loadLastResultData("results.klb", patient_id, this);
        testInfo = (LinkedHashMap) test.get("TestInfo");
        parameters = (LinkedHashMap) test.get("Parameters");

        if (testInfo.containsKey("_etag")) {
            _etag = (String) testInfo.get("_etag");
        }
        // num is appended directly to the label; for user_type 2 it also replaces the bare title
        // set earlier.
        if (testInfo.containsKey("num")) {
            _id.setText(getString(R.string.TEST_NUMBER) + (String) testInfo.get("num"));
            if (user_type == 2) {
                toolbar.setTitle(getString(R.string.TEST_NUMBER) + (String) testInfo.get("num"));
            }
        }
        _patient_id.setText(pat_name);
        if (testInfo.containsKey("timestamp"))
            _updated.setText((String) testInfo.get("timestamp"));

        // Both counts are stored as decimal strings and missing keys count as 0, so findings "2"
        // and diseases "3" show 5 detected, while a non-numeric value throws
        // NumberFormatException.
        int features = 0;
        int risks = 0;
        if (testInfo.containsKey("count_of_findings")) {
            features = Integer.parseInt((String) testInfo.get("count_of_findings"));
        }
        if (testInfo.containsKey("count_of_diseases")) {
            risks = Integer.parseInt((String) testInfo.get("count_of_diseases"));
        }

        count_of_diseases.setText(getString(R.string.RISK_OF_PATHOLOGIES) + ": " + (features + risks) + " " + getString(R.string.DETECTED));
        if (testInfo.containsKey("custom_glucose")) {
            custom_glucose.setText(getString(R.string.patient_glucose) + (String) testInfo.get("custom_glucose"));
        }

        if (testInfo.containsKey("custom_pressure")) {
            custom_pressure.setText(getString(R.string.patient_pressure) + (String) testInfo.get("custom_pressure"));
        }
        // A stored null leaves status_text as "", which the display treats the same as no status.
        if (testInfo.containsKey("status_text")) {
            if (testInfo.get("status_text") != null)
                status_text = (String) testInfo.get("status_text");
        }
        // remote_viewed is stored as text; anything but "true" (case ignored) parses to false, and
        // changeTestStatus then adds remote_viewed to its body.
        if (testInfo.containsKey("remote_viewed")) {
            remote_viewed = Boolean.parseBoolean((String) testInfo.get("remote_viewed"));
        }
        // Noise and useful-signal values default to 0 when absent and must be whole-number
        // strings; e.g. 12 and 85 show a noise line of 12 and a quality line of 85%.
        int sourceSignal_noisestd_value = 0;
        int sourceSignal_usefulpercentage_value = 0;
        if (testInfo.containsKey("sourcesignal_noisestd_value")) {
            sourceSignal_noisestd_value = Integer.parseInt((String) testInfo.get("sourcesignal_noisestd_value"));
        }
        if (testInfo.containsKey("sourcesignal_usefulpercentage_value")) {
            sourceSignal_usefulpercentage_value = Integer.parseInt((String) testInfo.get("sourcesignal_usefulpercentage_value"));
        }
        signal.setText(getString(R.string.NOISE_LEVEL) + " " + sourceSignal_noisestd_value + "\n" + getString(R.string.SIGNAL_QUALITY) + " " + sourceSignal_usefulpercentage_value + "%");
        // Both "" and the literal text "null" mean no status; only a real status makes the line
        // visible here, while the fallback text keeps whatever visibility the layout gives it.
        if (!(status_text.equals("")) & !(status_text.equals("null"))) {
            status_textView.setText(getString(R.string.TEST_STATUS1) + "\n" + status_text);
            status_textView.setVisibility(View.VISIBLE);
        } else {
            status_textView.setText(getString(R.string.TEST_STATUS1) + "\n" + getString(R.string.TEST_STATUS));

        }
        // Remote users always see the status line, even when it holds the fallback text.
        if (remote) {
            status_textView.setVisibility(View.VISIBLE);

        }


        Groups = new ArrayList<>();


        // Groups receives the parameter keys in the LinkedHashMap's insertion order, and the list
        // adapter shows the groups in that same order.
        Iterator<String> itr = parameters.keySet().iterator();
        Map<String, List<String[]>> dataCollection = new HashMap<>();
        List<String[]> arrCheck = new ArrayList<>();
        String mask[] = new String[]{"stget", "ttets", "3rfyhf"};
        arrCheck.add(mask);
        arrCheck.add(mask);
        arrCheck.add(mask);
        arrCheck.add(mask);
        dataCollection.put("Risk of diseases", arrCheck);
        while (itr.hasNext()) {
            Groups.add(itr.next());
        }

        // Built on the main thread without an explicit Looper, so it runs there and background
        // threads and Volley callbacks post numbered messages to it to touch the UI. Codes: 1
        // wait, 2 PDF ready, 3 email sent, 4 email prompt, 5 error, 6 open CSV, 7, 8 and 11 upload
        // results, 9 missing FTP settings, 10 QR, 66 no-op.
        handler = new Handler(msg -> {
            if (msg.what == 1) {
                // The wait dialog is skipped once the activity is finishing, since showing a
                // dialog on a finishing activity can fail with a bad window token.
                if (!isFinishing()) {
                    wait = new AlertDialog.Builder(ActivityResult.this).setMessage(R.string.PLEASE_WAIT)
                            .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss());
                    dialog = wait.create();
                    dialog.show();
                }
            } else if (msg.what == 2) {
                // msg.obj must be the written PDF File, as downloadPDF sends it; PDFCreator also
                // receives this handler and can post here.
                final File pdfFile = (File) msg.obj;

                // The one-second delay also runs on the main thread; the wait dialog stays until
                // it elapses and is then replaced by the dismiss-or-open prompt.
                new Handler().postDelayed(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    resultItem = new AlertDialog.Builder(ActivityResult.this).setMessage(R.string.PDF_IS_DOWNLOADED)
                            .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss())
                            .setNegativeButton(R.string.OPEN, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                // openFile builds a read-granted content URI;
                                // ActivityNotFoundException means no app can view PDFs, which only
                                // raises a toast.
                                Intent test = openFile(ActivityResult.this, pdfFile);
                                try {
                                    startActivity(test);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(ActivityResult.this, R.string.PLEASE_INTSALL_PDF, Toast.LENGTH_SHORT).show();
                                }
                            });

                    resultItem.show();
                }, 1000);


            } else if (msg.what == 3) {
                if (dialog != null)
                    dialog.dismiss();
                dialog = new AlertDialog.Builder(ActivityResult.this).setMessage(R.string.Email_sent_successfully)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss()).create();

                dialog.show();

            }
            // send email
            else if (msg.what == 4) {
                if (dialog != null)
                    dialog.dismiss();
                // The EditText belongs to this dialog alone and is read when OK is pressed; the
                // address is not checked locally, so the server decides whether it is usable.
                EditText edittext = new EditText(this);
                edittext.setText("");
                edittext.setHint(R.string.PIN_EMAIL);
                email = new AlertDialog.Builder(ActivityResult.this)
                        .setTitle(R.string.EMAIL_PDF)
                        .setMessage(R.string.ENTER_YOUR_EMAIL)
                        .setView(edittext)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> {
                            String recipient = edittext.getText().toString();
                            dialogInterface.dismiss();
                            try {
                                // The TestInfo _id identifies the measurement on the server;
                                // sendEmail shows the wait dialog itself and later posts 3 or 5.
                                sendEmail((String) testInfo.get("_id"), recipient);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        })
                        .setNegativeButton(R.string.CANCEL, (dialogInterface, i) -> dialogInterface.dismiss());
                email.show();
            }
            // operation error
            else if (msg.what == 5) {
                if (dialog != null) dialog.dismiss();
                // Posted by every failing request callback, including unlisted status codes and
                // failures that carry no response at all.
                resultItem = new AlertDialog.Builder(ActivityResult.this).setMessage(R.string.WE_HAD_ERROR_IN_OPERATION)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss())
                        .setNegativeButton(R.string.TRY_AGAIN, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            if (retryAction != null) {
                                retryAction.run();
                            }
                        });
                dialog = resultItem.show();
            } else if (msg.what == 6) {
                if (dialog != null) dialog.dismiss();
                // msg.obj must be the CSV File; getUriForFile throws IllegalArgumentException, not
                // caught here, when the file lies outside the provider's exposed paths.
                final File csvFile = (File) msg.obj;
                try {
                    Intent test = new Intent(Intent.ACTION_VIEW);
                    Uri uri = FileProvider.getUriForFile(context, "com.solrolix.kolibri.provider", csvFile);
                    test.setDataAndType(uri, "text/csv");
                    test.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(test);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ActivityResult.this, R.string.PLEASE_INSTALL_SOME_CVS, Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 7) {
                if (dialog != null) dialog.dismiss();
                // msg.obj must be a Boolean, as saveCsvHorizontalToFtp sends it; the cast unboxes
                // it, so a null obj would throw NullPointerException.
                boolean ok_or_no = (boolean) msg.obj;
                dialog = new AlertDialog.Builder(ActivityResult.this)
                        .setMessage(ok_or_no ? getString(R.string.file_load_successfully) : getString(R.string.WE_HAD_ERROR_IN_OPERATION))
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss())
                        .setNegativeButton(R.string.TRY_AGAIN, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            if (!ok_or_no) {
                                try {
                                    saveCsvHorizontalToFtp(test, ftp_filename);
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
                dialog.show();
            } else if (msg.what == 8) {
                // Same dialog as code 7, sent by saveEcgToFtp after an ECG upload attempt.
                if (dialog != null) dialog.dismiss();
                boolean ok_or_no = (boolean) msg.obj;
                boolean finalOk_or_no = ok_or_no;
                dialog = new AlertDialog.Builder(ActivityResult.this)
                        .setMessage(ok_or_no ? getString(R.string.file_load_successfully) : getString(R.string.WE_HAD_ERROR_IN_OPERATION))
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss())
                        .setNegativeButton(R.string.TRY_AGAIN, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            if (!finalOk_or_no) {
                                try {
                                    saveEcgToFtp(ftp_filename);
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
                dialog.show();
            } else if (msg.what == 9) {
                // Sent by the upload methods when the ftps preference is empty; no connection is
                // attempted in that case.
                dialog = new AlertDialog.Builder(ActivityResult.this)
                        .setMessage(R.string.PLEASE_INPUT_THE_FTP_SETTINGS_BEFORE_SENDING)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss()).create();
                dialog.show();
            } else if (msg.what == 10) {
                // qr_for_patient must be set before this code is sent, as the QR menu action does;
                // a null bitmap leaves the image empty.
                ImageView qrImage = new ImageView(ActivityResult.this);
                qrImage.setImageBitmap(qr_for_patient);
                qr = new AlertDialog.Builder(ActivityResult.this)
                        .setView(qrImage)
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss());
                qr.show();
            } else if (msg.what == 11) {
                // Result of uploadCsvAndEcgToFtpSSH; obj is true only when both the CSV and the
                // ECG file were uploaded.
                if (dialog != null) dialog.dismiss();
                boolean ok_or_no = (boolean) msg.obj;
                boolean finalOk_or_no = ok_or_no;
                dialog = new AlertDialog.Builder(ActivityResult.this)
                        .setMessage(ok_or_no ? getString(R.string.file_load_successfully) : getString(R.string.WE_HAD_ERROR_IN_OPERATION))
                        .setPositiveButton(R.string.OK, (dialogInterface, i) -> dialogInterface.dismiss())
                        .setNegativeButton(R.string.TRY_AGAIN, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            if (!finalOk_or_no) {
                                try {
                                    uploadCsvAndEcgToFtpSSH(test, ftp_filename);
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
                dialog.show();
            } else if (msg.what == 66) {
                // do nothing
            } else if (msg.what == 456) {

                // 456 is what changeTestStatus posts once the server answers with _status OK.
                Message message2 = new Message();
                message2.arg1 = 456;
                handler.handleMessage(message2);

            } else {
                // Any code not listed above, including 0, ends here with a short error toast.
                Toast.makeText(ActivityResult.this, "Error", Toast.LENGTH_SHORT).show();
            }
            // Returning true marks every message as handled, so dispatch never goes on to the
            // Handler's own handleMessage.
            return true;
        });


        expandableListView = (ExpandableListView) findViewById(R.id.exlistView);
        // The adapter gets the group order, the parameter rows and this handler, so anything it
        // posts goes through the codes above.
        ResultsExpandableListAdapter listAdapter = new ResultsExpandableListAdapter(this, this, Groups, parameters, handler);
        expandableListView.setAdapter(listAdapter);

        // Built once here and reused by the automatic upload below and by the upload menu action;
        // a missing num puts the text null into the name.
        ftp_filename = patient_id + "__" + testInfo.get("_id") + "__" + (String) testInfo.get("num");
        // Runs only for a test not yet marked viewed and outside the remote flow; viewed is stored
        // as text and anything but "true" counts as not viewed. The upload starts only when the
        // ftps preference holds settings, and it runs on its own thread, so it does not wait for
        // the PATCH to finish.
        if ((!(Boolean.parseBoolean((String) testInfo.get("viewed")))) & (!remote)) {
            try {
                changeViewStatus((String) testInfo.get("_id"), user_type, _etag);
                if (!this.context.getSharedPreferences("l", Context.MODE_PRIVATE).getString("ftps", "").equals("")) {
                    uploadCsvAndEcgToFtpSSH(test, ftp_filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.resultmenu, menu);
        MenuItem item_uploadcvs = menu.getItem(2);
        MenuItem item_uploadcvsssh = menu.getItem(3);
        MenuItem item_uploadini = menu.getItem(4);
        MenuItem item_download_ecg = menu.getItem(5);

        // The SSH, ini and ECG items stay visible only when the app domain equals domain_thai and
        // the ftps preference is set; in every other case they are hidden.
        if (KolibriApp.domain.equals(KolibriApp.domain_thai)) {
            if (this.getSharedPreferences("l", Context.MODE_PRIVATE).getString("ftps", "").equals("")) {
                item_uploadcvsssh.setVisible(false);
                item_uploadini.setVisible(false);
                item_download_ecg.setVisible(false);
            }

        } else {
            item_uploadcvsssh.setVisible(false);
            item_uploadini.setVisible(false);
            item_download_ecg.setVisible(false);
        }
        // With show_results_by_color on, the item at position 2 is hidden as well.
        if (getSharedPreferences("Klbr", Context.MODE_PRIVATE).getBoolean("show_results_by_color", false)) {
            item_uploadcvs.setVisible(false);
        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The QR encodes the patient id as text, e.g. id 42 gives code 42; the bitmap is built
            // on the main thread before code 10 shows it.
            case R.id.action_generateqr:
                StringBuilder builder = new StringBuilder();
                qr_for_patient = generateQrCode(builder.append(patient_id).toString());
                handler.sendEmptyMessage(10);
                return true;
            case R.id.action_downloadpdf:

                // Two PDF paths: with show_results_by_color the PDF is built on the device from an
                // ECG fetched first, otherwise the server renders it and downloadPDF saves the
                // bytes.
                if (getSharedPreferences("Klbr", MODE_PRIVATE).getBoolean("show_results_by_color", false)) {
                    retryAction = () -> onOptionsItemSelected(item);
                    handler.sendEmptyMessage(1);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                try {
                                    // Fixed two-second pause before the ECG request, taken on the
                                    // worker thread so the UI keeps running while the wait dialog
                                    // shows.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                flag_response_ecg = false;
                                ecg_request_failed = false;
                                getTestECG((String) testInfo.get("_id"), patient_id + "");
                                // Polls in 100 ms steps until getTestECG's success callback, which
                                // runs on the main thread, sets flag_response_ecg; PDF generation
                                // starts only after that.
                                while (true) {
                                    if (flag_response_ecg)
                                        break;
                                    if (ecg_request_failed)
                                        return;
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // PDFCreator receives PDF_ECG as the callback left it, which is
                                // still null if the response lacked the expected ecg array.
                                PDFCreator pdfCreator = new PDFCreator(context, Groups, parameters, testInfo, user_type, PDF_ECG, handler);
                                pdfCreator.generatePDF();

                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    try {
                        // downloadPDF posts the wait dialog itself and reports through codes 2 or
                        // 5.
                        downloadPDF((String) testInfo.get("_id"), (String) testInfo.get("num"), pat_name);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.action_sendemail:
                handler.sendEmptyMessage(4);
                return true;
            case R.id.action_downloadcsv:
                try {
                    // The local CSV is named id__num, e.g. abc__7.csv, without the patient prefix
                    // that ftp_filename carries.
                    saveCsvHorizontal(test, ((String) testInfo.get("_id")) + "__" + ((String) testInfo.get("num")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.action_uploadcsv:
                try {
                    // Same upload that onCreate may start automatically, with the name built
                    // there.
                    uploadCsvAndEcgToFtpSSH(test, ftp_filename);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;

            case R.id.action_site:
                Intent site = new Intent(Intent.ACTION_VIEW);
                // Opens the test on the web site as domain/main/tests/archive/<id>#<num>, e.g. id
                // abc and num 7 give .../archive/abc#7.
                site.setData(Uri.parse(KolibriApp.domain + "/main/tests/" + "archive" + "/" + (String) testInfo.get("_id") + "#" + (String) testInfo.get("num")));
                startActivity(site);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    public void onDestroy() {
        // Stops the shared queue before destruction so requests still waiting in it are no longer
        // dispatched.
        stopRequestQueue();
        super.onDestroy();
    }

    /**
     * Every request callback calls this after its work, and each request method recreates the
     * queue when it is null, so a queue lives only for one burst of requests. Because all requests
     * share it, stopping it also halts any other request still queued at that moment.
     */
    public void stopRequestQueue() {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // KolibriApp is told of every resume and pause, so this call must stay paired with the one
        // in onPause; PinCodeUtils.biometricAccess is consulted on every resume.
        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();
    }

    /**
     * GETs the server-rendered PDF for testId and writes it to the public Downloads folder; shows
     * the wait dialog first and ends with code 2 and the file, or code 5. num and pat_name only
     * shape the file name.
     */
    public void downloadPDF(String testId, String num, String pat_name) throws IOException, JSONException {
        String url = KolibriApp.domain + "/api/" + "measurement" + "/" + testId + "/print";
        retryAction = () -> {
            try {
                downloadPDF(testId, num, pat_name);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        };
        handler.sendEmptyMessage(1);

        // Built per request, unlike the PATCH and POST calls, which share KolibriApp.retryPolicy.
        CustomRetryPolicyJava retryPolicy = new CustomRetryPolicyJava(100_000, 2, (float) 1.0f);
        Request request2 = new BinaryRequest(Request.Method.GET, url, null,
                response -> {
                    File file = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "");
                    // The Downloads folder normally exists already, in which case mkdir returns
                    // false; its result is ignored.
                    file.mkdir();

                    // Default name, replaced below by language; e.g. patient Ann with num 7 and
                    // language en gives Ann(Test #7).pdf.
                    String fileName = pat_name + "(Test #" + num + ").pdf";
                    // The language here comes from "l", while the Accept-Language header below
                    // reads "lang" from "Klbr"; any code other than es or zh uses the English
                    // pattern.
                    String language = ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("language", "en");
                    Objects.requireNonNull(language);
                    switch (language) {
                        case "en":
                        default:
                            fileName = pat_name + "(Test #" + num + ").pdf";
                            break;
                        case "es":
                            fileName = pat_name + "(Prueba \u2116" + num + ").pdf";
                            break;
                        case "zh":
                            fileName = pat_name + "(\u6d4b\u8bd5\u53f7" + num + ").pdf";
                            break;
                    }

                    pdfFile = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), fileName);

                    if (pdfFile.exists()) {
                        pdfFile.delete();
                    }

                    FileOutputStream fileOutputStream;
                    // Write errors are logged and reported with code 5 instead of code 2.
                    try {
                        fileOutputStream = new FileOutputStream(pdfFile);

                        try {
                            fileOutputStream.write(response);
                        } finally {
                            fileOutputStream.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(5);
                        stopRequestQueue();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(5);
                        stopRequestQueue();
                        return;
                    }

                    // Message.obtain ties the message to handler so the File arrives as msg.obj in
                    // code 2; the queue is stopped afterwards.
                    Message m = Message.obtain(handler, 2, pdfFile);
                    handler.sendMessage(m);
                    stopRequestQueue();
                }, error -> {
            // Every failure posts 5 at once; the body is then logged when present, and the status
            // switch posts 5 again for the listed codes.
            handler.sendEmptyMessage(5);
            Log.e("VOLLEY", error.toString());
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                try {
                    Log.e("VOLLEY", new String(response.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                switch (response.statusCode) {

                    case 400:
                        handler.sendEmptyMessage(5);
                        break;
                    case 401:
                        handler.sendEmptyMessage(5);
                        break;
                    case 406:
                        handler.sendEmptyMessage(5);
                        break;
                    case 422:
                        String json = new String(response.data);
                        handler.sendEmptyMessage(5);
                        break;
                    case 500:

                        handler.sendEmptyMessage(5);
                        break;
                    case 502:

                        handler.sendEmptyMessage(5);
                        break;
                }
            }
            stopRequestQueue();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Auth token from the "l" preferences; an empty token still sends "Bearer " with
                // nothing after it.
                headers.put("Authorization", "Bearer "
                        + ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("token", ""));
                headers.put("Accept-Language", ActivityResult.this.getSharedPreferences("Klbr", MODE_PRIVATE).getString("lang", "en"));
                return headers;
            }

            @Override
            public byte[] getBody() {
                return null;
            }
        };
        // Caching is off so each call fetches the current document from the server.
        request2.setShouldCache(false);
        request2.setRetryPolicy(retryPolicy);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request2);
    }

    /**
     * Fetches the measurement with its ecg sub-resource embedded, the query being {"ecg":1}
     * URL-encoded, and stores the first ECG's ecg_array_data in PDF_ECG. It posts 66, a handler
     * no-op, because the PDF menu action already shows the wait dialog. Errors post 5 like the
     * other requests.
     */
    public void getTestECG(String testId, String patient_id) throws IOException, JSONException {

        String fields = "?embedded={%22ecg%22:1}";
        String url = KolibriApp.domain + "/api/" + "measurements" + "/" + testId + fields;
        handler.sendEmptyMessage(66);

        CustomRetryPolicyJava retryPolicy = new CustomRetryPolicyJava(100_000, 2, (float) 1.0f);

        Request request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.toString());
                        JSONArray ecgs = null;
                        // Expects at least one ECG; an empty array or a missing key throws
                        // JSONException, which is logged and leaves PDF_ECG unchanged.
                        ecgs = jsonObject.getJSONArray("ecg");
                        JSONObject ecg = ecgs.getJSONObject(0);
                        PDF_ECG = ecg.getJSONArray("ecg_array_data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Set even when parsing failed, so the waiting PDF thread continues after any
                    // successful HTTP response.
                    flag_response_ecg = true;
                    stopRequestQueue();
                }, error -> {
            ecg_request_failed = true;
            handler.sendEmptyMessage(5);
            Log.e("VOLLEY", error.toString());
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                try {
                    Log.e("VOLLEY", new String(response.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                switch (response.statusCode) {

                    case 400:
                        handler.sendEmptyMessage(5);
                        break;
                    case 401:
                        handler.sendEmptyMessage(5);
                        break;
                    case 406:
                        handler.sendEmptyMessage(5);
                        break;
                    case 422:
                        String json = new String(response.data);
                        handler.sendEmptyMessage(5);
                        break;
                    case 500:

                        handler.sendEmptyMessage(5);
                        break;
                    case 502:

                        handler.sendEmptyMessage(5);
                        break;
                }
            }
            stopRequestQueue();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "
                        + ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("token", ""));
                headers.put("Accept-Language", ActivityResult.this.getSharedPreferences("Klbr", MODE_PRIVATE).getString("lang", "en"));
                return headers;
            }

            @Override
            public byte[] getBody() {
                return null;
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(retryPolicy);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request);
    }


    /**
     * PATCHes the measurement to mark it viewed, guarded by If-Match with the stored etag. Success
     * only stops the queue; failure posts 5.
     */
    public final void changeViewStatus(String testId, int user_type, String etag) throws IOException, JSONException {
        retryAction = () -> {
            try {
                changeViewStatus(testId, user_type, etag);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        };
        String url = KolibriApp.domain + "/api/" + "measurements" + "/" + testId;
        org.json.JSONObject jsonBody = new org.json.JSONObject();
        // Only user types 2, 3 and 5 put viewed true into the body; any other type, e.g. 1, sends
        // an empty JSON object.
        switch (user_type) {
            case 2:
                jsonBody.put("viewed", true);
                break;
            case 3:
                jsonBody.put("viewed", true);
                break;
            case 5:
                jsonBody.put("viewed", true);
                break;
            default:
                break;
        }
        final String requestBody = jsonBody.toString();

        // The constructor gets a null JSONObject and the body comes from getBody below, while
        // JsonRequest still supplies the JSON content type.
        Request request2 = new JsonObjectRequest(Request.Method.PATCH, url, null,
                response -> stopRequestQueue(), error -> {
            handler.sendEmptyMessage(5);
            Log.e("VOLLEY", error.toString());
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                try {
                    Log.e("VOLLEY", new String(response.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                switch (response.statusCode) {

                    case 400:
                        handler.sendEmptyMessage(5);
                        break;
                    case 401:
                        handler.sendEmptyMessage(5);
                        break;
                    case 406:
                        handler.sendEmptyMessage(5);
                        break;
                    case 422:
                        String json = new String(response.data);
                        handler.sendEmptyMessage(5);
                        break;
                    case 500:

                        handler.sendEmptyMessage(5);
                        break;
                    case 502:

                        handler.sendEmptyMessage(5);
                        break;
                }
            }
            stopRequestQueue();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "
                        + ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("token", ""));
                headers.put("Accept-Language", ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("language", "en"));
                // If-Match carries the TestInfo etag; under HTTP rules the server applies the
                // PATCH only when it matches the record's current tag.
                headers.put("If-Match", etag);
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    // Sends the UTF-8 bytes of the prepared JSON; requestBody comes from toString
                    // and is never null here.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        request2.setShouldCache(false);
        // Shares the app-wide retry policy, unlike the ECG and PDF requests, which build their
        // own.
        request2.setRetryPolicy(KolibriApp.retryPolicy);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request2);
    }

    /**
     * PATCHes the status picked in the back-press dialog. The body is filled only in the remote
     * flow with a non-zero status; otherwise an empty object is sent. e.g. remote with
     * remote_viewed false and status 2 gives {"remote_viewed":true,"status_text":2}. A reply whose
     * _status is OK posts 456.
     */
    public void changeTestStatus(String testId, int user_type, int status, String etag) throws IOException, JSONException {
        retryAction = () -> {
            try {
                changeTestStatus(testId, user_type, status, etag);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        };
        String url = KolibriApp.domain + "/api/" + "measurements" + "/" + testId;
        org.json.JSONObject jsonBody = new org.json.JSONObject();
        // & is the non-short-circuit AND on booleans; both sides are plain reads, so the result
        // equals that of &&.
        if (remote & status != 0) {
            if (!remote_viewed) {
                jsonBody.put("remote_viewed", true);
            }
            jsonBody.put("status_text", status);
        }

        final String requestBody = jsonBody.toString();

        Request request3 = new JsonObjectRequest(Request.Method.PATCH, url, null,
                response -> {
                    String resp = response.toString();

                    if (response.has("_status")) {
                        try {
                            if (response.getString("_status").equals("OK")) {
                                handler.sendEmptyMessage(456);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    stopRequestQueue();
                }, error -> {
            handler.sendEmptyMessage(5);
            Log.e("VOLLEY", error.toString());
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                try {
                    Log.e("VOLLEY", new String(response.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                switch (response.statusCode) {

                    case 400:
                        handler.sendEmptyMessage(5);
                        break;
                    case 401:
                        handler.sendEmptyMessage(5);
                        break;
                    case 406:
                        handler.sendEmptyMessage(5);
                        break;
                    case 422:
                        String json = new String(response.data);
                        handler.sendEmptyMessage(5);
                        break;
                    case 500:
                        handler.sendEmptyMessage(5);
                        break;
                    case 502:
                        handler.sendEmptyMessage(5);
                        break;
                }
            }
            stopRequestQueue();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "
                        + ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("token", ""));
                headers.put("Accept-Language", ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("language", "en"));
                headers.put("If-Match", etag);
                return headers;
            }

            @Override
            public byte[] getBody() {

                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        request3.setShouldCache(false);
        request3.setRetryPolicy(KolibriApp.retryPolicy);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request3);
    }

    /**
     * Writes the test as a three-row CSV into public Downloads, then posts code 6 so a viewer
     * opens it. Row one holds labels, row two names or values, row three parameter values; section
     * headers add a column with blanks below. e.g. TestInfo {num:"7"} and group G with row r give
     * columns TestInfo, Gender, num, Parameters, G, r[3] above "", gend, "7", "", "", r[2] and, in
     * the third row, blanks then r[8].
     */
    public void saveCsvHorizontal(HashMap test, String filename) throws IOException, JSONException {

        File csvFile = null;
        String filename_mm = filename + ".csv";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename_mm);
        csvFile = file;


        // createNewFile makes an empty file if needed; should creation fail, the exists check
        // skips the writing but code 6 is still sent.
        if (!csvFile.exists()) {
            csvFile.createNewFile();
        }
        if (csvFile.exists()) {
            // Comma separator, double quote as both quote and escape character, LF line ends;
            // FileWriter truncates any earlier content of the file.
            CSVWriter csvWriter = new CSVWriter(new FileWriter(csvFile), ',', '"', '"', "\n");
            LinkedHashMap ti = (LinkedHashMap) test.get("TestInfo");
            LinkedHashMap params = (LinkedHashMap) test.get("Parameters");

            List params_l = new ArrayList();
            List params_name_l = new ArrayList();
            List params_val_l = new ArrayList();

            params_l.add("TestInfo");
            params_name_l.add("");
            params_val_l.add("");

            // Unlike the FTP and SSH exports, this one has no Birth date column.
            params_l.add("Gender");
            params_name_l.add(gend);
            params_val_l.add("");

            Set<String> s = ti.keySet();
            for (String key : s) {
                params_l.add(key);
                params_name_l.add((String) ti.get(key));
                params_val_l.add("");
            }


            params_l.add("Parameters");
            params_name_l.add("");
            params_val_l.add("");
            s = params.keySet();

            for (String key : s) {
                params_l.add(key);
                params_name_l.add("");
                params_val_l.add("");
                // Each value is a List of String[]; elements 2, 3 and 8 are read, so a shorter row
                // throws ArrayIndexOutOfBoundsException.
                List<String[]> parameterValues = (List<String[]>) params.get(key);
                for (String[] value : parameterValues) {
                    params_l.add(value[3]);
                    params_name_l.add(value[2]);
                    params_val_l.add(value[8]);
                }
            }
            // toArray fills the presized array; an ArrayStoreException would follow if a
            // non-String ever entered the lists.
            String[] params_l_array = new String[params_l.size()];
            params_l_array = (String[]) params_l.toArray(params_l_array);
            String[] params_name_l_array = new String[params_name_l.size()];
            params_name_l_array = (String[]) params_name_l.toArray(params_name_l_array);
            String[] params_val_l_array = new String[params_val_l.size()];
            params_val_l_array = (String[]) params_val_l.toArray(params_val_l_array);
            List data_list = new ArrayList();
            data_list.add(params_l_array);
            data_list.add(params_name_l_array);
            data_list.add(params_val_l_array);

            // One writeNext per row; all three rows have equal length because every step above
            // added exactly one entry to each list.
            for (String[] data : (List<String[]>) data_list) {
                csvWriter.writeNext(data);
            }

            csvWriter.close();
        }

        // Sent only after the writer is closed, so the viewer opens a complete file.
        Message m2 = Message.obtain(handler, 6, csvFile);
        handler.sendMessage(m2);


    }

    /**
     * On a new thread, writes the same CSV plus a Birth date column into app storage, uploads it
     * over FTP into the folder named by the lgn preference, posts code 7 with the result and
     * deletes the local copy. Without ftps settings it posts 9 and the written file stays in app
     * storage.
     */
    public void saveCsvHorizontalToFtp(HashMap test, String filename) throws IOException, JSONException {
        new Thread(new Runnable() {
            public void run() {
                File csvFile = null;
                boolean ok_or_no = false;
                boolean flag;
                try {
                    String filename_mm = filename + ".csv";

                    File file = new File(context.getFilesDir(), filename_mm);
                    csvFile = file;

                    if (!csvFile.exists()) {
                        csvFile.createNewFile();
                    }

                    if (csvFile.exists()) {
                        CSVWriter csvWriter = new CSVWriter(new FileWriter(csvFile), ',', '"', '"', "\n");
                        LinkedHashMap ti = (LinkedHashMap) test.get("TestInfo");
                        LinkedHashMap params = (LinkedHashMap) test.get("Parameters");

                        List params_l = new ArrayList();
                        List params_name_l = new ArrayList();
                        List params_val_l = new ArrayList();

                        params_l.add("TestInfo");
                        params_name_l.add("");
                        params_val_l.add("");

                        params_l.add("Gender");
                        params_name_l.add(gend);
                        params_val_l.add("");

                        params_l.add("Birth date");
                        params_name_l.add(bd);
                        params_val_l.add("");


                        Set<String> s = ti.keySet();
                        for (String key : s) {
                            params_l.add(key);
                            params_name_l.add((String) ti.get(key));
                            params_val_l.add("");
                        }


                        params_l.add("Parameters");
                        params_name_l.add("");
                        params_val_l.add("");
                        s = params.keySet();

                        for (String key : s) {
                            params_l.add(key);
                            params_name_l.add("");
                            params_val_l.add("");
                            List<String[]> parameterValues = (List<String[]>) params.get(key);
                            for (String[] value : parameterValues) {
                                params_l.add(value[3]);
                                params_name_l.add(value[2]);
                                params_val_l.add(value[8]);
                            }
                        }
                        String[] params_l_array = new String[params_l.size()];
                        params_l_array = (String[]) params_l.toArray(params_l_array);
                        String[] params_name_l_array = new String[params_name_l.size()];
                        params_name_l_array = (String[]) params_name_l.toArray(params_name_l_array);
                        String[] params_val_l_array = new String[params_val_l.size()];
                        params_val_l_array = (String[]) params_val_l.toArray(params_val_l_array);
                        List data_list = new ArrayList();
                        data_list.add(params_l_array);
                        data_list.add(params_name_l_array);
                        data_list.add(params_val_l_array);

                        for (String[] data : (List<String[]>) data_list) {
                            csvWriter.writeNext(data);

                        }
                        csvWriter.close();
                    }
                    String ftps = context.getSharedPreferences("l", MODE_PRIVATE).getString("ftps", "");
                    if (!ftps.equals("")) {
                        // lgn names the remote folder and defaults to no_data when unset.
                        String lgn = context.getSharedPreferences("l", MODE_PRIVATE).getString("lgn", "no_data");
                        MyFtpClient myFtpClient = new MyFtpClient();
                        MyFtpClient.FtpSettings ftpSettings = new MyFtpClient.FtpSettings(ftps);
                        myFtpClient.FtpClientInit(ftpSettings);
                        myFtpClient.open();
                        // Creates the folder when absent; if creation fails the change of
                        // directory is skipped and the upload lands in the current remote
                        // directory.
                        if (!MyFtpClient.checkListForDirectory(myFtpClient.getDirectoriesList(), lgn)) {
                            if (myFtpClient.createDirectory(lgn)) {
                                myFtpClient.changeDirectory(lgn);
                            }
                        } else {
                            myFtpClient.changeDirectory(lgn);
                        }

                        // An existing remote file of that name is deleted first, so the upload
                        // replaces it.
                        if (MyFtpClient.checkListForFile(myFtpClient.getFileList(), filename_mm)) {
                            myFtpClient.deleteFile(filename_mm);
                            flag = myFtpClient.uploadFile(csvFile, filename_mm);
                        } else {
                            flag = myFtpClient.uploadFile(csvFile, filename_mm);
                        }
                        myFtpClient.close();
                        ok_or_no = flag;

                        // Sent from the worker thread; the handler shows the result dialog on the
                        // main thread.
                        Message m3 = Message.obtain(handler, 7, ok_or_no);
                        handler.sendMessage(m3);

                        if (csvFile.exists()) {
                            csvFile.delete();
                        }
                    } else {
                        handler.sendEmptyMessage(9);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }

            }
        }).start();


    }

    /**
     * On a worker thread, writes the CSV with Gender and Birth date columns into app storage,
     * opens the SSH connection from the ftps settings and uploads the CSV and, when present, the
     * ECG file. Each local file is deleted only after its own upload succeeds, so a later call can
     * send it again. Posts 11 with the combined result, or 9 when there are no settings.
     */
    public void uploadCsvAndEcgToFtpSSH(HashMap test, String filename) throws IOException, JSONException {
        new Thread(new Runnable() {
            public void run() {
                File csvFile = null;
                boolean csv_uploaded = false;
                boolean ecg_uploaded = false;
                boolean flag;
                try {
                    String filename_mm = filename + ".csv";

                    File file = new File(context.getFilesDir(), filename_mm);
                    csvFile = file;

                    if (!csvFile.exists()) {
                        csvFile.createNewFile();
                    }

                    if (csvFile.exists()) {
                        CSVWriter csvWriter = new CSVWriter(new FileWriter(csvFile), ',', '"', '"', "\n");
                        LinkedHashMap ti = (LinkedHashMap) test.get("TestInfo");
                        LinkedHashMap params = (LinkedHashMap) test.get("Parameters");

                        List params_l = new ArrayList();
                        List params_name_l = new ArrayList();
                        List params_val_l = new ArrayList();

                        params_l.add("TestInfo");
                        params_name_l.add("");
                        params_val_l.add("");

                        params_l.add("Gender");
                        params_name_l.add(gend);
                        params_val_l.add("");

                        params_l.add("Birth date");
                        params_name_l.add(bd);
                        params_val_l.add("");


                        Set<String> s = ti.keySet();
                        for (String key : s) {
                            params_l.add(key);
                            params_name_l.add((String) ti.get(key));
                            params_val_l.add("");
                        }


                        params_l.add("Parameters");
                        params_name_l.add("");
                        params_val_l.add("");
                        s = params.keySet();

                        for (String key : s) {
                            params_l.add(key);
                            params_name_l.add("");
                            params_val_l.add("");
                            List<String[]> parameterValues = (List<String[]>) params.get(key);
                            for (String[] value : parameterValues) {
                                params_l.add(value[3]);
                                params_name_l.add(value[2]);
                                params_val_l.add(value[8]);
                            }
                        }
                        String[] params_l_array = new String[params_l.size()];
                        params_l_array = (String[]) params_l.toArray(params_l_array);
                        String[] params_name_l_array = new String[params_name_l.size()];
                        params_name_l_array = (String[]) params_name_l.toArray(params_name_l_array);
                        String[] params_val_l_array = new String[params_val_l.size()];
                        params_val_l_array = (String[]) params_val_l.toArray(params_val_l_array);
                        List data_list = new ArrayList();
                        data_list.add(params_l_array);
                        data_list.add(params_name_l_array);
                        data_list.add(params_val_l_array);

                        for (String[] data : (List<String[]>) data_list) {
                            csvWriter.writeNext(data);


                        }
                        csvWriter.close();
                    }
                    // The ECG is always read from the fixed jsonecg.inp in app storage, whatever
                    // the test; only its remote name follows filename.
                    String filename_mm_ecg = filename + ".inp";
                    File file_ecg = new File(context.getFilesDir(), "jsonecg.inp");

                    String ftps = context.getSharedPreferences("l", MODE_PRIVATE).getString("ftps", "");
                    if (!ftps.equals("")) {
                        MyFtpClient myFtpClient = new MyFtpClient();
                        MyFtpClient.FtpSettings ftpSettings = new MyFtpClient.FtpSettings(ftps);
                        myFtpClient.FtpClientInit(ftpSettings);
                        // If the connection cannot be opened, nothing is uploaded or deleted and
                        // code 11 reports false.
                        if (myFtpClient.openSSHConnect()) {

                            // The CSV goes up with an empty target name, while the ECG gets an
                            // explicit one.
                            flag = myFtpClient.uploadFileSSHFast(csvFile, "");
                            csv_uploaded = flag;
                            if (file_ecg.exists()) {
                                flag = myFtpClient.uploadFileSSHFast(file_ecg, filename_mm_ecg);
                                ecg_uploaded = flag;
                            }
                            if (csvFile.exists() & csv_uploaded) {
                                csvFile.delete();
                            }
                            if (file_ecg.exists() & ecg_uploaded) {
                                file_ecg.delete();
                            }
                            myFtpClient.closeSSHConnect();
                        }

                        // success only when both the CSV and the ECG file were uploaded
                        boolean ok = csv_uploaded & ecg_uploaded;
                        // e.g. CSV uploaded but no jsonecg.inp present gives true & false, so the
                        // dialog reports an error even though the CSV reached the server.
                        Message m3 = Message.obtain(handler, 11, ok);
                        handler.sendMessage(m3);

                    } else {
                        handler.sendEmptyMessage(9);
                    }
                } catch (IOException e) {
                    // IOExceptions are only logged, and no code 11 is sent in that case.
                    e.printStackTrace();

                }

            }
        }).start();


    }


    /**
     * Starts a thread that first polls every 100 ms until the flagcvsupload field is true, then
     * uploads jsonecg.inp as filename.inp over FTP into the lgn folder and posts 8 with the
     * result. The local ECG file is deleted after the attempt whether or not it succeeded. With no
     * ECG file present nothing is posted at all.
     */
    public void saveEcgToFtp(String filename) throws IOException, JSONException {
        new Thread(new Runnable() {
            public void run() {

                File file_ecg;
                String filename_mm_ecg = null;
                try {
                    // The wait has no timeout; the thread keeps polling for as long as the field
                    // stays false.
                    while (!flagcvsupload) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    filename_mm_ecg = filename + ".inp";

                    String lgn_folder = context.getSharedPreferences("l", MODE_PRIVATE).getString("lgn", "no_data");
                    File file = new File(context.getFilesDir(), "jsonecg.inp");
                    file_ecg = file;

                    boolean flag;
                    if (file_ecg.exists()) {
                        String ftps = context.getSharedPreferences("l", MODE_PRIVATE).getString("ftps", "");
                        if (!ftps.equals("")) {

                            MyFtpClient.FtpSettings ftpSettings = new MyFtpClient.FtpSettings(ftps);

                            MyFtpClient myFtpClient = new MyFtpClient();


                            myFtpClient.FtpClientInit(ftpSettings);

                            myFtpClient.open();
                            if (!MyFtpClient.checkListForDirectory(myFtpClient.getDirectoriesList(), lgn_folder)) {
                                if (myFtpClient.createDirectory(lgn_folder)) {
                                    myFtpClient.changeDirectory(lgn_folder);
                                }
                            } else {
                                myFtpClient.changeDirectory(lgn_folder);
                            }

                            if (MyFtpClient.checkListForFile(myFtpClient.getFileList(), filename_mm_ecg)) {
                                myFtpClient.deleteFile(filename_mm_ecg);
                                // The ECG goes through uploadBinaryFile, while the CSV path uses
                                // uploadFile.
                                flag = myFtpClient.uploadBinaryFile(file_ecg, filename_mm_ecg);
                            } else {
                                flag = myFtpClient.uploadBinaryFile(file_ecg, filename_mm_ecg);
                            }
                            myFtpClient.close();
                            boolean finalFlag = flag;
                            Message m3 = Message.obtain(handler, 8, finalFlag);
                            handler.sendMessage(m3);
                            if (file_ecg.exists()) {
                                file_ecg.delete();
                            }
                        } else {
                            handler.sendEmptyMessage(9);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }


    /**
     * POSTs {"recipient": address} to the measurement's send endpoint after showing the wait
     * dialog; an _status of OK posts 3 and failures post 5. A successful reply without _status OK
     * posts nothing, so the wait dialog stays open.
     */
    public void sendEmail(String testId, String recipient) throws IOException, JSONException {
        retryAction = () -> {
            try {
                sendEmail(testId, recipient);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        };
        String url = KolibriApp.domain + "/api/" + "measurement" + "/" + testId + "/send";
        handler.sendEmptyMessage(1);

        org.json.JSONObject jsonBody = new org.json.JSONObject();
        // JSONObject.put escapes the text, so any characters in the address still produce valid
        // JSON.
        jsonBody.put("recipient", recipient);
        final String requestBody = jsonBody.toString();

        Request request1 = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    String resp = response.toString();

                    if (response.has("_status")) {
                        try {
                            if (response.getString("_status").equals("OK")) {
                                handler.sendEmptyMessage(3);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    stopRequestQueue();
                }, error -> {
            handler.sendEmptyMessage(5);
            Log.e("VOLLEY", error.toString());
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                try {
                    Log.e("VOLLEY", new String(response.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                switch (response.statusCode) {

                    case 400:
                        handler.sendEmptyMessage(5);
                        break;
                    case 401:
                        handler.sendEmptyMessage(5);
                        break;
                    case 406:
                        handler.sendEmptyMessage(5);
                        break;
                    case 422:
                        String json = new String(response.data);
                        handler.sendEmptyMessage(5);
                        break;
                    case 500:

                        handler.sendEmptyMessage(5);
                        break;
                    case 502:

                        handler.sendEmptyMessage(5);
                        break;
                }
            }
            stopRequestQueue();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer "
                        + ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("token", ""));
                headers.put("Accept-Language", ActivityResult.this.getSharedPreferences("l", MODE_PRIVATE).getString("language", "en"));

                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        request1.setShouldCache(false);
        request1.setRetryPolicy(KolibriApp.retryPolicy);
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request1);
    }

    /**
     * Stops pending requests, records result true in the "l" preferences and leaves. In the remote
     * flow with status_text exactly "null" it asks for a status first; an empty status_text skips
     * the prompt.
     */
    @Override
    public void onBackPressed() {
        stopRequestQueue();
        SharedPreferences.Editor editor = getSharedPreferences("l", Context.MODE_PRIVATE).edit();
        editor.putBoolean("result", true);
        // commit writes synchronously, so the flag is stored before the next activity starts.
        editor.commit();
        if ((remote & status_text.equals("null"))) {
            AlertDialog.Builder editBox = new AlertDialog.Builder(ActivityResult.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_test_status, null);
            Spinner spinTest = (Spinner) view.findViewById(R.id.spinner_test_status);
            ArrayAdapter statusesAdapter;
            // The spinner choices come from the test_statuses array resource.
            statusesAdapter = ArrayAdapter.createFromResource(context, R.array.test_statuses, R.layout.status_custom_layout);


            spinTest.setAdapter(statusesAdapter);
            editBox.setView(view);
            editBox.setMessage(R.string.TEST_STATUS);
            editBox.setPositiveButton(R.string.ADD_STATUS, (dialogInterface, i) -> {
                try {
                    // Status codes are 1-based: the first entry sends 1, the third sends 3, so 0,
                    // which changeTestStatus ignores, never comes from here.
                    changeTestStatus((String) testInfo.get("_id"), user_type, spinTest.getSelectedItemPosition() + 1, _etag);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialogInterface.dismiss();
                // switchActivity finishes this activity right after the PATCH is queued; the
                // request runs on the queue that changeTestStatus created.
                switchActivity();
            })
                    .setNegativeButton(R.string.later, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        switchActivity();
                    });
            dialog = editBox.create();
            dialog.show();
        } else {
            switchActivity();
        }
    }

    /**
     * Reads remoteflag from preferences again instead of the remote field, then starts the remote
     * list or the archive and finishes this activity so it is not left on the back stack.
     */
    public final void switchActivity() {

        if (getSharedPreferences("l", MODE_PRIVATE).getBoolean("remoteflag", false)) {
            Intent change = new Intent(ActivityResult.this, ActivityRemote.class);
            startActivity(change);
            finish();
        } else {
            Intent change = new Intent(ActivityResult.this, ActivityTestArchive.class);
            startActivity(change);
            finish();
        }

    }
}
