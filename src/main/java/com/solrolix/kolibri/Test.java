/*
 * Runs one measurement session against a REST backend through Volley and reports each step to a UI
 * Handler as numbered messages. startInit picks a mode, switches the network off, may build a
 * BluetoothModule, and starts either ServerThread (record upload and result wait) or
 * ServerApiVerification (mode 7, which reports a structure check and elapsed time for each API
 * reply). Each worker works strictly in sequence: it queues one request through signIn or
 * getSomething, then polls shared volatile flags once a second until a Volley listener sets them,
 * and resends while flagError is set. The end of the calculation comes from SSEHandler setting
 * flagEndOfCalculation or from polling the newest measurement id, after which the measurement is
 * fetched, parsed and saved encrypted. stopTest clears started, which makes every wait loop
 * return, and tears down the queue, Bluetooth and network state.
 */
package com.solrolix.kolibri;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solrolix.kolibri.Utils.DataTypes;
import com.solrolix.kolibri.Utils.Verify;
import com.tylerjroach.eventsource.EventSource;
import com.tylerjroach.eventsource.EventSourceHandler;
import com.tylerjroach.eventsource.MessageEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Test
{

    /**
     * Request kinds for getSomething; each value picks both a URL there and a parsing branch in
     * its success listener. The values are only compared with each other, never sent, so any
     * distinct ints work. SMTHNG_LOGIN is not a getSomething kind; it is only passed to Verify
     * when checking the login reply.
     */
    public final static int SMTHNG_TEST = 2;
    public final static int SMTHNG_TEST_ARCHIVE = 3;
    public final static int SMTHNG_USER_INFO = 4;
    public final static int SMTHNG_LAST_TEST_NUMBER = 13;
    public final static int SMTHNG_BALANCE_HISTORY = 5;
    public final static int SMTHNG_COUNTRIES = 6;
    public final static int SMTHNG_USER_SETTINGS = 7;
    public final static int SMTHNG_SYSTEM_SETTINGS = 8;
    public final static int SMTHNG_NURSE_INFO = 11;
    public final static int SMTHNG_TARIFICATION_ZONE = 12;
    public final static int SMTHNG_LOGIN = 9302;
    public static boolean flagTryAgain;
    public boolean start = false;
    /**
     * Mode set by startInit from its arg. Value 7 switches the success listeners of signIn,
     * getSomething and the validation upload into reporting mode, where they send a Verify result
     * with elapsed milliseconds instead of storing data.
     */
    public int testType = 0;
    /**
     * Set by the upload and GET error listeners and cleared by GET success or a new step. Wait
     * loops call getSomething again on every one-second pass while it is set, so a failing request
     * is resent about once a second until a reply arrives or the test stops.
     */
    public volatile boolean flagError = false;
    /**
     * Sticky error marker. Error listeners set it, and ServerThread also sets it after 60 s
     * without a result; nothing in this class clears it. Once set, ServerThread's result loop
     * polls the newest measurement id on each pass.
     */
    public volatile boolean flagWasError = false;

    /**
     * Read by ServerThread.sendECGDATA: true uploads the newest pending device record (key max)
     * and recomputes max afterwards; false always uploads the record-1 files.
     */
    public volatile Boolean flagAutoSend = true;
    /**
     * Filled by readPDataFiles from tokens 22, 21 and 23 of the decrypted record file and sent by
     * ServerThread.sendData as the acoustic_noise, lost_packets and disconnetsCounterAndThreshold
     * user parameters, with the ints turned into strings.
     */
    public volatile int ACOUSTIC_NOISE;
    public volatile String disconnetsCounterThreshold;
    public volatile int LOST_PACKETS;

    /**
     * Closed and dropped by stopTest and closed after the calculation ends; both places check for
     * null, so the session also runs without an open event stream.
     */
    public EventSource eventSource;
    /**
     * Mode-7 worker that walks the API in a fixed order: login with the built-in account, user
     * info, patient list, system settings, tariff plan, newest measurement id, upload, newest id
     * again, then the measurement under the first id. With testType 7 the success listeners send
     * each reply's Verify result and elapsed time to the handler instead of storing it.
     */
    public class ServerApiVerification extends Thread
    {
        /**
         * Shadows Test.jsObjRequest. This class's sendData stores its upload here, while signIn
         * and getSomething write the outer field, so the nulling inside run only clears this one.
         */
        public JsonObjectRequest jsObjRequest;

        /**
         * Writes the handler and context shared on Test, not fields of its own, so creating
         * another worker later replaces them for every method that reads apphandler or appcontext.
         */
        public ServerApiVerification(Handler handler, Context context)
        {
            apphandler = handler;
            appcontext = context;

            message = new Message();
        }

        @Override
        public void run()
        {

            // Waits in 200 ms steps until the Bluetooth module reports the ECG ready; a stop
            // request ends the wait early at the next pass.
            while (!bluetoothModule.ecgReady)
            {
                try
                {
                    sleep(200);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (!started) break;
                if(bluetoothModule==null) break;
            }
            // startInit switched Wi-Fi off; it is turned back on here (or, on Android 10 and
            // later, the handler gets 24) and given one second before the first request.
            startInternet(appcontext, apphandler);

            try
            {
                sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            try
            {
                // signIn(true) logs in with the built-in account. The loop ends only when the
                // login reply has been parsed and signInFlag set, or when the test stops.
                signIn(true);
                while (!signInFlag)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) signIn(true);
                }
                // Each step clears jsObjRequest, flag_response and flagError before its request,
                // so the following loop waits for this reply and not for the flag left by the
                // previous one.
                jsObjRequest = null;
                flag_response = false;
                flagError = false;
                // user_id comes from the login reply. A non-numeric value throws
                // NumberFormatException, which ends the thread because only IOException and
                // InterruptedException are caught here.
                getSomething(SMTHNG_USER_INFO, Integer.parseInt(user_id), "");
                while (!flag_response)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) getSomething(SMTHNG_USER_INFO, Integer.parseInt(user_id), "");
                }
                jsObjRequest = null;
                flag_response = false;
                flagError = false;
                // measId 0 selects the full patient list. In mode 7 the listener only sends the
                // structure check (16644), so the stored patients.data is left as it is.
                getSomething(SMTHNG_USER_SETTINGS, 0, "");
                while (!flag_response)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) getSomething(SMTHNG_USER_SETTINGS, 0, "");
                }
                jsObjRequest = null;
                flag_response = false;
                flagError = false;
                getSomething(SMTHNG_SYSTEM_SETTINGS, 0, "");
                while (!flag_response)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) getSomething(SMTHNG_SYSTEM_SETTINGS, 0, "");
                }
                flag_response = false;
                jsObjRequest = null;
                flagError = false;
                // measId 0 selects the user's tariff plan with the plan embedded; in mode 7 only
                // the check result 16642 is sent.
                getSomething(SMTHNG_TARIFICATION_ZONE, 0, "");
                while (!flag_response)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) getSomething(SMTHNG_TARIFICATION_ZONE, 0, "");
                }
                flag_response = false;
                flagError = false;
                // With an empty add, the listener stores the newest measurement id in last_id;
                // this is the id from before the upload. In mode 7 it also sends 16646 and still
                // parses the id.
                getSomething(SMTHNG_LAST_TEST_NUMBER, pat_id, "");
                while (!flag_response)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) getSomething(SMTHNG_LAST_TEST_NUMBER, pat_id, "");
                }
                flag_response = false;


                // Posts the JSON from DataTypes.readValidJson and returns only when the server
                // accepted it or the test stopped; handler messages 1 and 2311 follow in that
                // order.
                sendECGDATA();
                jsObjRequest = null;
                apphandler.sendEmptyMessage(1);
                apphandler.sendEmptyMessage(2311);


                // The add text "check_id" makes the listener store the newest id in current_id
                // instead of last_id, leaving the pre-upload value untouched.
                getSomething(SMTHNG_LAST_TEST_NUMBER, pat_id, "check_id");

                while (!flag_response)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) getSomething(SMTHNG_LAST_TEST_NUMBER, pat_id, "check_id");
                }

                flag_response = false;

                // Fetches the measurement under last_id, the id read before the upload; in mode 7
                // the listener sends 16648 with the check instead of saving results.
                getSomething(SMTHNG_TEST, last_id, "");
                while (!flag_response)
                {
                    if (!started)
                    {
                        return;
                    }
                    sleep(1000);
                    if (flagError) getSomething(SMTHNG_TEST, last_id, "");
                }

                // 16656 is sent only after every step finished; a stop during any wait returns
                // earlier and skips it.
                apphandler.sendEmptyMessage(16656);


            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Loads a whole file from app storage and stores it Base64-encoded in ecgString, then
         * sends 2201 with the encoded length after 200 ms. The size comes from available() and one
         * read call. On a missing file or a read error ecgString keeps its previous value and no
         * message is sent. fromKolibri is not read.
         */
        public void getEcgData(String fName, boolean fromKolibri)
        {
            byte[] bytearray = null;
            ecg = new File(appcontext.getFilesDir(), fName);
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(ecg);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

            if (fis != null)
            {
                BufferedInputStream bis = new BufferedInputStream(fis);
                try
                {
                    int size = bis.available();
                    bytearray = new byte[size];
                    bis.read(bytearray, 0, size);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (bytearray != null)
            {
                // Base64.DEFAULT wraps output with line breaks, so the reported length counts
                // those characters too.
                ecgString = Base64.encodeToString(bytearray, Base64.DEFAULT);
                message = Message.obtain(apphandler, 2201, "\nECG received, encoded to Base64. Length is" + ecgString.length() + " symbols");
                apphandler.sendMessageDelayed(message, 200);

            }
        }

        /**
         * Posts the JSON prepared by DataTypes.readValidJson to the upload endpoint with the
         * bearer token, then blocks the worker until the success listener sets flag_responseECG or
         * the test stops.
         */
        public void sendData(int f) throws IOException
        {
            String url = KolibriApp.domain + "/api/measurements/upload";

            final String requestBody = DataTypes.readValidJson(appcontext);

            jsObjRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    null,
                    new Response.Listener<JSONObject>()
                    {

                        @Override
                        public void onResponse(JSONObject response)
                        {
                            response.toString();
                            // Mode 7 reports 16647 with 1 and the milliseconds since the request
                            // was queued; other modes send the raw reply text as 2305.
                            if (testType == 7)
                            {
                                messagess = Message.obtain(apphandler, 16647, 1, (int) (System.currentTimeMillis() - validationRequestStartTime));

                            }
                            else
                            {
                                messagess = Message.obtain(apphandler, 2305, "\nsendData Response =" + response.toString());

                            }
                            apphandler.sendMessage(messagess);
                            flagError = false;
                            flag_responseECG = true;
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError e)
                        {
                            e.getMessage();
                            e.getStackTrace();
                            try
                            {
                                // networkResponse is null when no HTTP reply arrived, such as on a
                                // timeout, so this log call then throws NullPointerException,
                                // which is caught and printed.
                                Log.e("VOLLEY", new String(e.networkResponse.data), e);
                            }
                            catch (NullPointerException err)
                            {
                                err.printStackTrace();
                            }
                            // Every error, with or without a reply body, sets
                            // flag_connection_broken, so the wait loop below queues the same
                            // request again on its next 500 ms tick, with no attempt limit in this
                            // method.
                            flagError = true;
                            flagWasError = true;
                            if (e.networkResponse != null)
                            {
                                try
                                {
                                    Log.e("VOLLEY", new String(e.networkResponse.data, "UTF-8"));
                                }
                                catch (UnsupportedEncodingException uns)
                                {
                                    uns.printStackTrace();
                                }
                                catch (NullPointerException err)
                                {
                                    err.printStackTrace();
                                }
                            }
                            flag_connection_broken = true;
                        }
                    }

            )
            {

                @Override
                public String getBodyContentType()
                {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody()
                {
                    byte[] body = null;
                    try
                    {
                        // The body is the captured requestBody in UTF-8; a null body from
                        // readValidJson sends the POST without content.
                        body = requestBody == null ? null : requestBody.getBytes("utf-8");
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    }
                    return body;
                }

                @Override
                public Response<JSONObject> parseNetworkResponse(NetworkResponse response)
                {
                    int responseCode = response.statusCode;
                    return super.parseNetworkResponse(response);
                }

                // Headers are built each time Volley sends, so a re-queued request carries the
                // token value current at that moment.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    Map<String, String> headers = new HashMap<>();
                    String connectiontext = "Bearer " + token;
                    headers.put("Authorization", connectiontext);
                    return headers;
                }
            };
            // Caching off so every resend reaches the server; timeouts and retries come from the
            // app-wide KolibriApp.retryPolicy.
            jsObjRequest.setShouldCache(false);
            jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);

            requestQueue.add(jsObjRequest);

            // Taken after queuing; the mode-7 success message reports now minus this value.
            validationRequestStartTime = System.currentTimeMillis();

            // This waits for the success listener or until the test is stopped. If
            // flag_connection_broken is set by the error listener, the request is re-queued every
            // 500 ms.
            while (!flag_responseECG)
            {
                try
                {
                    sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (!started) return;
                if (flag_connection_broken)
                {
                    requestQueue.add(jsObjRequest);
                    flag_connection_broken = false;
                }
            }


        }

        /**
         * Wrapper that turns the IOException of sendData into a printed stack trace, so run keeps
         * going after it.
         */
        public void sendECGDATA()
        {
            try
            {
                sendData(0);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }

    }

    /**
     * Worker for modes 1 to 4 and 6. It may wait for the Bluetooth recording, loads account data,
     * uploads a stored ECG with the patient profile, waits for the calculation to end, then
     * fetches, saves and reports the result. Account steps and the upload all block on shared
     * flags set by Volley listeners.
     */
    public class ServerThread extends Thread
    {
        public JsonObjectRequest jsObjRequest;
        public int counter = 500;
        /**
         * Patient id given by the caller; the value 1 is a marker meaning the id is read from
         * patient_Id instead.
         */
        public int mPatient = 0;

        /**
         * Stores fileToRead on Test: an empty name means the data comes from the device recording
         * and the pending-record map, a non-empty name uploads that file from app storage
         * directly.
         */
        public ServerThread(Handler handler, Context context, int testType, String fileToRead, int patient)
        {
            apphandler = handler;
            appcontext = context;
            mPatient = patient;
            // testTypeUser is the mode minus one, stored as a byte: mode 1 gives 0, mode 6 gives
            // 5.
            testTypeUser = (byte) (testType - 1);

            messagess = new Message();
            message = new Message();
            Test.this.fileToRead = fileToRead;
        }

        /**
         * Same reading and Base64 encoding as in ServerApiVerification: whole file into ecgString,
         * 2201 with the length after 200 ms, previous value kept when the file cannot be read.
         */
        public void getEcgData(String fName, boolean fromKolibri)
        {
            byte[] bytearray = null;

            ecg = new File(appcontext.getFilesDir(), fName);
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(ecg);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

            if (fis != null)
            {
                BufferedInputStream bis = new BufferedInputStream(fis);

                try
                {
                    int size = bis.available();
                    bytearray = new byte[size];
                    bis.read(bytearray, 0, size);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (bytearray != null)
            {
                ecgString = Base64.encodeToString(bytearray, Base64.DEFAULT);
                message = Message.obtain(apphandler, 2201, "\nECG received, encoded to Base64. Length is" + ecgString.length() + " symbols");
                apphandler.sendMessageDelayed(message, 200);

            }
        }

        /**
         * Decrypts the record file for the current record number max and copies its fields into
         * shared state for sendData. The name joins user_id, the "selfpatient" preference, "data",
         * max and ".dt": user "12", selfpatient 34 and max 2 give "1234data2.dt". The name uses
         * the selfpatient preference for every user type. The record needs at least 24 tokens,
         * numeric where parsed, or an exception ends the calling thread.
         */
        public String[] readPDataFiles(int p)
        {
            StringBuilder frmName = new StringBuilder("");
            frmName.append(user_id);
            frmName.append(tokenPref.getInt("selfpatient", 0));
            frmName.append("data");
            frmName.append(max).append(".dt");
            String str = frmName.toString();
            File fl = new File(appcontext.getFilesDir(), str);
            String s = KolibriApp.cryptoUtils.decryptStringFromFileData(fl, appcontext);
            // StringTokenizer skips empty tokens, so an empty field between two "$" shifts every
            // later field down one index.
            StringTokenizer tokenizer = new StringTokenizer(s, "$");
            String[] st = new String[tokenizer.countTokens()];

            for (int i = 0; i < st.length; i++)
                st[i] = tokenizer.nextToken();
            // The cast keeps the low eight bits: 5 stays 5, while 300 becomes 44.
            typeMes = (byte) Integer.parseInt(st[5]);
            serial = st[6];
            firmware = st[7];
            atd = st[8];
            time = st[9];
            timeZone = st[10];
            customGlucose = Float.parseFloat(st[11]);
            customsBP = Integer.parseInt(st[12]);
            customdBP = Integer.parseInt(st[13]);
            LOST_PACKETS = Integer.parseInt(st[21]);
            ACOUSTIC_NOISE = Integer.parseInt(st[22]);
            disconnetsCounterThreshold = st[23];
            return st;
        }

        @Override
        public void run()
        {
            // With no file given, waits in 200 ms steps for the recording. Except in mode 7, each
            // pass also waits until saveEcgToFileSucess, so the record files exist before the
            // upload reads them. A stop ends both loops within one pass.
            if (fileToRead.equals(""))
            {
                do
                {

                    if (bluetoothModule.ecgReady)
                    {
                        break;
                    }
                    try
                    {
                        sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    if (!started) break;
                    if (testType != 7)
                        while (!bluetoothModule.saveEcgToFileSucess)
                        {
                            try
                            {
                                sleep(200);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            if (!started) break;
                        }
                    if(bluetoothModule==null) break;
                }
                while (true);
            }
            // started is false here only when the test was stopped during the wait; the handler
            // then gets 59 and nothing is sent.
            if (started)
            {
                // pat_id is mPatient unless mPatient is the marker 1: mPatient 1 with patient_Id
                // "42" gives 42. The default patient_Id "0" gives 0, which sends 914 and skips all
                // network work.
                if (mPatient != 1) {pat_id=mPatient;}
                else pat_id = Integer.parseInt(patient_Id);
                if(pat_id<1){
                    apphandler.sendEmptyMessage(914);
                }
                else
                {

                    // Network back on (or 24 to the handler on Android 10 and later), with one
                    // second to connect before the first request.
                    startInternet(appcontext, apphandler);

                    try
                    {
                        sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // The 2320 ticks drive the progress display. The helper thread below repeats
                    // them once a second until flagEndOfCalculation is set or the test is stopped.
                    apphandler.sendEmptyMessageDelayed(2320, 100);

                    try
                    {
                        new Thread(new Runnable()
                        {// periodic tick until the calculation ends or the test stops
                            @Override
                            public void run()
                            {

                                while (true)
                                {
                                    try
                                    {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    if (!started) break;

                                    apphandler.sendEmptyMessage(2320);

                                    if (flagEndOfCalculation) break;
                                }
                            }
                        }).start();


                        // Accounts of type 4 only load the staff record; all other types load user
                        // info, patient list, system settings and tariff plan, then read the
                        // newest measurement id into last_id. Each step resends once a second
                        // while flagError is set.
                        if (user_type != 4)
                        {

                            flagError = false;
                            getSomething(SMTHNG_USER_INFO, Integer.parseInt(user_id), "");

                            while (!flag_response)
                            {
                                if (!started)
                                {
                                    return;
                                }
                                sleep(1000);
                                if (flagError) getSomething(SMTHNG_USER_INFO, Integer.parseInt(user_id), "");
                            }
                            jsObjRequest = null;
                            flag_response = false;
                            flagError = false;


                            getSomething(SMTHNG_USER_SETTINGS, 0, "");
                            while (!flag_response)
                            {
                                if (!started)
                                {
                                    return;
                                }
                                sleep(1000);
                                if (flagError) getSomething(SMTHNG_USER_SETTINGS, 0, "");
                            }
                            jsObjRequest = null;
                            flag_response = false;
                            flagError = false;

                            getSomething(SMTHNG_SYSTEM_SETTINGS, 0, "");
                            while (!flag_response)
                            {
                                if (!started)
                                {
                                    return;
                                }
                                sleep(1000);
                                if (flagError) getSomething(SMTHNG_SYSTEM_SETTINGS, 0, "");
                            }
                            flag_response = false;

                            jsObjRequest = null;
                            flagError = false;
                            getSomething(SMTHNG_TARIFICATION_ZONE, 0, "");
                            while (!flag_response)
                            {
                                if (!started)
                                {
                                    return;
                                }
                                sleep(1000);
                                if (flagError) getSomething(SMTHNG_TARIFICATION_ZONE, 0, "");
                            }
                            flag_response = false;


                            flagError = false;
                            getSomething(SMTHNG_LAST_TEST_NUMBER, pat_id, "");
                            while (!flag_response)
                            {
                                if (!started)
                                {
                                    return;
                                }
                                sleep(1000);
                                if (flagError) getSomething(SMTHNG_LAST_TEST_NUMBER, pat_id, "");
                            }
                            flag_response = false;


                        }

                        else
                        {
                            // Staff path: the staff list reply is stored in preferences and
                            // user.data; last_id is not read on this path.
                            flagError = false;
                            getSomething(SMTHNG_NURSE_INFO, Integer.parseInt(user_id), "");
                            while (!flag_response)
                            {
                                if (!started)
                                {
                                    return;
                                }
                                sleep(1000);
                                if (flagError) getSomething(SMTHNG_NURSE_INFO, Integer.parseInt(user_id), "");

                            }
                            jsObjRequest = null;


                        }
                        // The upload runs only when ActivityPatient.checkBalance accepts the
                        // stored account data; otherwise the handler gets 912.
                        if (ActivityPatient.checkBalance(tokenPref))
                        {
                            // Blocks until the upload is accepted or the test stops; a stop
                            // returns at once without the final cleanup below.
                            sendECGDATA();
                            if (!started) return;
                            jsObjRequest = null;
                            // firstTime marks the end of the upload. After 60 s without
                            // flagEndOfCalculation, flagWasError is forced on, so the loop falls
                            // back to polling the newest measurement id.
                            long firstTime = System.currentTimeMillis();
                            apphandler.sendEmptyMessage(1);
                            apphandler.sendEmptyMessage(2311);


                            // The single & evaluates both volatile flags on each pass. While
                            // waiting, the loop sends 2312 about every 100 ms plus any polling
                            // time.
                            while (!flagEndOfCalculation & started)
                            {
                                long secondTime = System.currentTimeMillis();
                                if (secondTime - firstTime > 60000)
                                {
                                    flagWasError = true;
                                }
                                sleep(100);
                                apphandler.sendEmptyMessage(2312);


                                // Polling compares the newest id (current_id) with the pre-upload
                                // one (last_id). A different id means a new measurement exists; it
                                // becomes testId and ends the wait.
                                if (flagWasError)
                                {
                                    flagError = false;
                                    getSomething(SMTHNG_LAST_TEST_NUMBER,pat_id, "check_id");

                                    while (!flag_response)
                                    {
                                        if (!started)
                                        {
                                            return;
                                        }
                                        sleep(1000);
                                        if (flagError) getSomething(SMTHNG_LAST_TEST_NUMBER, pat_id,"check_id");
                                    }

                                    flag_response = false;
                                    if (last_id != current_id)
                                    {
                                        flagEndOfCalculation = true;
                                        testId = current_id;
                                    }
                                    else
                                    {
                                        // Without a new id the pause grows by half each round;
                                        // timer starts at 2000, so the sleeps are 3000, 4500, 6750
                                        // and 10125 ms, and the value is kept for later rounds.
                                        sleep(timer = (int) (timer * 1.5));
                                    }
                                }
                            }
                            // Closes the event stream and drops the handler once the calculation
                            // ended, so no later event rewrites testId, testNum or succeeded while
                            // the result is fetched.
                            if (flagEndOfCalculation)
                            {
                                if(eventSource!=null) eventSource.close();
                                sseHandler = null;
                                flag_response = false;
                                if (user_type != 4)
                                {
                                    flagError = false;
                                    getSomething(SMTHNG_USER_INFO, Integer.parseInt(user_id), "");
                                    while (!flag_response)
                                    {
                                        if (!started)
                                        {
                                            return;
                                        }
                                        sleep(1000);
                                        if (flagError) getSomething(SMTHNG_USER_INFO, Integer.parseInt(user_id), "");
                                    }
                                    flag_response = false;
                                }
                                else
                                {
                                    flagError = false;
                                    // For SMTHNG_NURSE_INFO the add text does not change the URL;
                                    // "staff" only matters for SMTHNG_USER_INFO.
                                    getSomething(SMTHNG_NURSE_INFO, Integer.parseInt(user_id), "staff");
                                    while (!flag_response)
                                    {
                                        if (!started)
                                        {
                                            return;
                                        }
                                        sleep(1000);
                                        if (flagError) getSomething(SMTHNG_NURSE_INFO, Integer.parseInt(user_id), "staff");
                                    }
                                    flag_response = false;
                                    jsObjRequest = null;
                                }
                                sleep(200);
                                flagError = false;
                                // testId comes from the SSE event or from current_id; 0 would
                                // select the newest succeeded measurement instead. The listener
                                // parses the reply, saves succeeded results and reports them to
                                // the handler.
                                getSomething(SMTHNG_TEST, testId, "");
                                while (!flag_response)
                                {
                                    if (!started)
                                    {
                                        return;
                                    }
                                    sleep(1000);
                                    if (flagError) getSomething(SMTHNG_TEST, testId, "");
                                }
                                flag_response = false;
                                sleep(200);
                                // A failed calculation sends 51 with testNum, taken from the
                                // measurement reply or the SSE event, whichever wrote last.
                                if (!succeeded)
                                {
                                    messagess = Message.obtain(apphandler, 51, testNum);
                                    apphandler.sendMessage(messagess);
                                    flag_response = true;

                                }
                            }
                        }
                        else
                        {
                            apphandler.sendEmptyMessage(912);
                        }


                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            else
            {
                apphandler.sendEmptyMessage(59);
            }
            // Stops and drops the shared queue when run reaches its end. The returns inside the
            // wait loops skip this, leaving the queue to stopTest.
            if (requestQueue != null)
            {
                requestQueue.stop();
                requestQueue = null;
            }

        }

        /**
         * Builds the upload JSON from the local clock, the decrypted record file, the stored
         * patient profile and ecgString, posts it with the bearer token, and blocks until accepted
         * or stopped. Top-level keys are user_id, patient_id, timestamp_without_time_zone,
         * time_zone, device_data, patient_data, ecg_data and user_parameter.
         */
        public void sendData(int f) throws IOException
        {
            String url = KolibriApp.domain + "/api/measurements/upload";
            JSONArray jsonArray = new JSONArray();
            JSONObject dataObjects = new JSONObject();
            JSONObject totalDataObjects = new JSONObject();
            Date toDate = new Date();
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // time and timeZone are computed from the device clock (the "Z" pattern gives an
            // offset such as "+0300"), but readPDataFiles, called next, overwrites both with
            // tokens 9 and 10 of the record file.
            time = "" + formatter.format(toDate);
            formatter = new SimpleDateFormat("Z");
            timeZone = "" + formatter.format(toDate);

            readPDataFiles(f);
            try
            {
                totalDataObjects.put("user_id", Integer.parseInt(user_id));
                // Patient entries are looked up with Integer keys and cast to the "data" map of
                // strings; a missing patient makes the cast chain throw NullPointerException,
                // which the JSONException handler does not catch.
                HashMap pat = ActivityMedicalCard.LoadPatients(appcontext);
                HashMap<String, String> patientsData;
                if (mPatient != 1)
                {
                    totalDataObjects.put("patient_id", mPatient);
                    patientsData = (HashMap<String, String>) ((HashMap) pat.get(mPatient)).get("data");
                }
                else
                {
                    totalDataObjects.put("patient_id", Integer.parseInt(patient_Id));
                    patientsData = (HashMap<String, String>) ((HashMap) pat.get(Integer.parseInt(patient_Id))).get("data");
                }
                totalDataObjects.put("timestamp_without_time_zone", time);
                totalDataObjects.put("time_zone", timeZone);
                // atd comes from the record file, while device_serial and device_firmware are sent
                // as the fixed numbers 999 and 888.
                dataObjects.put("atd", Integer.parseInt(atd));
                dataObjects.put("device_serial", 999);
                dataObjects.put("device_firmware", 888);
                totalDataObjects.put("device_data", dataObjects);
                dataObjects = new JSONObject();
                dataObjects.put("glucose", customGlucose);
                dataObjects.put("sBP", customsBP);
                dataObjects.put("dBP", customdBP);
                dataObjects.put("personal_db_flush", 0);
                // A unit other than "kg" is divided by 2.2046223302272, formatted with "#0" and
                // rounded again: 154 gives 69.85, formatted "70", sent as 70.
                if (patientsData.get("weight_unit").equals("kg"))
                {
                    dataObjects.put("weight", Math.round(Float.parseFloat(patientsData.get("weight"))));
                }
                else
                {
                    String st = new DecimalFormat("#0").format(Float.parseFloat(patientsData.get("weight")) / 2.2046223302272);
                    dataObjects.put("weight", Math.round(Float.parseFloat(st)));
                }
                // A unit other than "cm" is multiplied by 30.48 and rounded: 5.5 gives 167.64,
                // sent as 168.
                if (patientsData.get("height_unit").equals("cm"))
                {
                    dataObjects.put("height", Math.round(Float.parseFloat(patientsData.get("height"))));
                }
                else
                {
                    dataObjects.put("height", Math.round(Float.parseFloat(patientsData.get("height")) * 30.48));
                }
                // Any sex text other than "male" or "female" leaves the gender key out of
                // patient_data.
                if ((patientsData.get("sex")).equals("male")) dataObjects.put("gender", 1);
                if ((patientsData.get("sex")).equals("female")) dataObjects.put("gender", 0);
                dataObjects.put("age", Integer.parseInt(patientsData.get("age")));
                // race 0, 1 and 2 map to the three names; every other number sends "asian". A
                // non-numeric race throws NumberFormatException.
                switch (Integer.parseInt(patientsData.get("race")))
                {
                    case 0:
                        dataObjects.put("nation", "light");
                        break;
                    case 1:
                        dataObjects.put("nation", "asian");
                        break;
                    case 2:
                        dataObjects.put("nation", "dark");
                        break;

                    default:
                        dataObjects.put("nation", "asian");
                }

                totalDataObjects.put("patient_data", dataObjects);
                dataObjects = new JSONObject();

                // ecg_data is a one-element array holding the whole Base64 recording under the
                // lead name "I".
                dataObjects.put("name", "I");
                dataObjects.put("value", ecgString);
                jsonArray.put(dataObjects);
                totalDataObjects.put("ecg_data", jsonArray);
                jsonArray = new JSONArray();

                // user_parameter is an array of name/value pairs, with every value sent as a
                // string.
                dataObjects = new JSONObject();
                dataObjects.put("value", patientsData.get("diabetes"));
                dataObjects.put("name", "DiabetesType");
                jsonArray.put(dataObjects);
                dataObjects = new JSONObject();
                dataObjects.put("value", patientsData.get("blood_type"));
                dataObjects.put("name", "BloodType");
                jsonArray.put(dataObjects);
                dataObjects = new JSONObject();
                dataObjects.put("value", patientsData.get("rh_factor"));
                dataObjects.put("name", "BloodRhFactor");
                jsonArray.put(dataObjects);
                dataObjects = new JSONObject();
                // Boolean.parseBoolean gives true only for "true" in any case; a missing key or
                // any other text sends "0".
                if (Boolean.parseBoolean(patientsData.get("smoking")))
                    dataObjects.put("value", "1");
                else dataObjects.put("value", "0");
                dataObjects.put("name", "Smoking");
                jsonArray.put(dataObjects);
                dataObjects = new JSONObject();
                if (Boolean.parseBoolean(patientsData.get("drugs")))
                    dataObjects.put("value", "1");
                else dataObjects.put("value", "0");
                dataObjects.put("name", "Drugs");
                jsonArray.put(dataObjects);


                dataObjects = new JSONObject();
                dataObjects.put("value", "kolibri");
                dataObjects.put("name", "devicename");
                jsonArray.put(dataObjects);

                dataObjects = new JSONObject();
                dataObjects.put("value", "2000");
                dataObjects.put("name", "fs");
                jsonArray.put(dataObjects);

                dataObjects = new JSONObject();
                dataObjects.put("value", LOST_PACKETS + "");
                dataObjects.put("name", "lost_packets");
                jsonArray.put(dataObjects);

                dataObjects = new JSONObject();
                dataObjects.put("value", disconnetsCounterThreshold);
                dataObjects.put("name", "disconnetsCounterAndThreshold");
                jsonArray.put(dataObjects);

                dataObjects = new JSONObject();
                dataObjects.put("value", ACOUSTIC_NOISE + "");
                dataObjects.put("name", "acoustic_noise");
                jsonArray.put(dataObjects);

                dataObjects = new JSONObject();
                // The "ecgfiltering" preference defaults to true, so post_filter is "on" unless it
                // was stored as false.
                if (sharedPreferences.getBoolean("ecgfiltering", true))
                    dataObjects.put("value", "on");
                else dataObjects.put("value", "off");
                dataObjects.put("name", "post_filter");
                jsonArray.put(dataObjects);

                totalDataObjects.put("user_parameter", jsonArray);
                // ecgString is cleared once copied into the JSON, so the next upload must reload a
                // recording first.
                ecgString = null;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // The body is taken whatever state the object reached; after a JSONException the
            // partly filled object is still sent.
            final String requestBody = totalDataObjects.toString();

            jsObjRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            response.toString();
                            flagError = false;
                            messagess = Message.obtain(apphandler, 2305, "\nsendData Response =" + response.toString());
                            apphandler.sendMessage(messagess);
                            // For device recordings, success decrements the stored ecgCounter and
                            // removes record max from the pending map, then saves it back. For a
                            // named file it sets max to 0 instead. flag_responseECG is set last,
                            // after the map is saved.
                            if (fileToRead.equals(""))
                            {

                                int   ecgCounter = sharedPreferences.getInt("ecgCounter", 1);
                                // The counter never goes below 1: 3 becomes 2, while 1 stays 1.
                                if(ecgCounter>1) ecgCounter--;
                                sharedPrefsEdit.putInt("ecgCounter", ecgCounter);
                                sharedPrefsEdit.commit();
                                needtosend = BluetoothModule.needToSendRead(appcontext);
                                // The pending map has four levels: user_type, then user_id, then
                                // patient id, then record number. User type 2 reads its patient
                                // entry under the "selfpatient" preference, other types under
                                // pat_id, and the entry is put back under pat_id.
                                userMap = (LinkedHashMap) needtosend.get(user_type);
                                tempMap = (LinkedHashMap) userMap.get(user_id);
                                LinkedHashMap ecgMap = null;
                                if (user_type == 2)
                                {
                                    ecgMap = (LinkedHashMap) tempMap.get(tokenPref.getInt("selfpatient", 0));
                                }
                                else ecgMap = (LinkedHashMap) tempMap.get(pat_id);
                                ecgMap.remove(max);
                                tempMap.put(pat_id, ecgMap);
                                userMap.put(user_id, tempMap);
                                needtosend.put(user_type, userMap);
                                BluetoothModule.needToSendSave(needtosend, appcontext);


                            }
                            else max = 0;
                            flag_responseECG = true;
                        }
                    },
                    new Response.ErrorListener()
                    {
                        // Besides logging, a reply with a body sends 2454 and 2306 with its text,
                        // then a status-specific message. Only errors without a reply body set
                        // flag_connection_broken, so only those are queued again by the wait loop;
                        // after an HTTP error status the loop waits until the test stops.
                        @Override
                        public void onErrorResponse(VolleyError e)
                        {
                            e.getMessage();
                            e.getStackTrace();
                            try
                            {
                                Log.e("VOLLEY", new String(e.networkResponse.data), e);
                            }
                            catch (NullPointerException err)
                            {
                                err.printStackTrace();
                            }
                            flagError = true;
                            flagWasError = true;
                            if (e.networkResponse != null)
                            {
                                try
                                {
                                    Log.e("VOLLEY", new String(e.networkResponse.data, "UTF-8"));
                                }
                                catch (UnsupportedEncodingException uns)
                                {
                                    uns.printStackTrace();
                                }
                                catch (NullPointerException err)
                                {
                                    err.printStackTrace();
                                }

                                try
                                {
                                    messagess = Message.obtain(apphandler, 2454, new String(e.networkResponse.data, "UTF-8"));
                                    apphandler.sendMessage(messagess);
                                }
                                catch (UnsupportedEncodingException uns)
                                {
                                    uns.printStackTrace();
                                }
                                catch (NullPointerException err)
                                {
                                    err.printStackTrace();
                                }
                                // Status mapping: 400 sends 2323, 422 sends 422, 402 sends 402,
                                // 409 sends 2309 with code and body, while 404, 500 and every
                                // other code send 2306 with Volley's message text.
                                if (e.networkResponse != null && e.networkResponse.data != null)
                                {
                                    try
                                    {
                                        messagess = Message.obtain(apphandler, 2306, "Error " + e.networkResponse.statusCode + "\n" + new String(e.networkResponse.data, "UTF-8"));
                                    }
                                    catch (UnsupportedEncodingException uns)
                                    {
                                        uns.printStackTrace();
                                    }

                                    apphandler.sendMessage(messagess);
                                    switch (e.networkResponse.statusCode)
                                    {
                                        case 400:
                                            // BadRequest - payload format error - не верный формат данных

                                            apphandler.sendEmptyMessage(2323);
                                            break;
                                        case 404:
                                            //NotFound - неправильный id пользователя
                                            messagess = Message.obtain(apphandler, 2306, "Error " + e.getMessage());
                                            apphandler.sendMessage(messagess);
                                            break;
                                        case 422:
                                            // UnprocessableEntity - ошибка валидации данных

                                            apphandler.sendEmptyMessage(422);
                                            break;
                                        case 500:
                                            // InternalServerError - ошибка сервера
                                            messagess = Message.obtain(apphandler, 2306, "Error " + e.getMessage());
                                            apphandler.sendMessage(messagess);
                                            break;
                                        case 409:
                                            //Conflict

                                            try
                                            {
                                                messagess = Message.obtain(apphandler, 2309, e.networkResponse.statusCode + "\n" + new String(e.networkResponse.data, "UTF-8"));
                                            }
                                            catch (UnsupportedEncodingException uns)
                                            {
                                                uns.printStackTrace();
                                            }


                                            apphandler.sendMessage(messagess);
                                            break;
                                        case 402:
                                            // PaymentRequired - ошибка платежа
                                            apphandler.sendEmptyMessage(402);
                                            break;

                                        default:
                                            messagess = Message.obtain(apphandler, 2306, "Error " + e.getMessage());
                                            apphandler.sendMessage(messagess);
                                            break;
                                    }
                                }
                                else flag_connection_broken = true;
                            }
                            else flag_connection_broken = true;
                        }
                    }

            )
            {

                @Override
                public String getBodyContentType()
                {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody()
                {
                    byte[] body = null;
                    try
                    {
                        body = requestBody == null ? null : requestBody.getBytes("utf-8");
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    }
                    return body;
                }

                @Override
                public Response<JSONObject> parseNetworkResponse(NetworkResponse response)
                {
                    int responseCode = response.statusCode;
                    return super.parseNetworkResponse(response);
                }

                // Headers are built at send time, so each re-queued request carries the current
                // token.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    Map<String, String> headers = new HashMap<>();
                    String connectiontext = "Bearer " + token;
                    headers.put("Authorization", connectiontext);
                    return headers;
                }
            };
            jsObjRequest.setShouldCache(false);
            jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);

            requestQueue.add(jsObjRequest);

            // This blocks the calling thread until the success listener sets flag_responseECG or
            // the test is stopped. After an error that carries no response data, the listener sets
            // flag_connection_broken, and the same request object is queued again every 500 ms.
            while (!flag_responseECG)
            {
                try
                {
                    sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (!started) return;
                if (flag_connection_broken)
                {
                    requestQueue.add(jsObjRequest);
                    flag_connection_broken = false;
                }
            }


        }

        /**
         * Chooses which stored recording to upload and calls sendData. For device data it finds
         * the highest record number for the patient in the pending map; with no entries max is 1.
         * Auto-send uploads record max and recomputes max afterwards; manual mode always uploads
         * record 1. A named file is uploaded directly.
         */
        public void sendECGDATA()
        {
            if (fileToRead.equals(""))
            {

                needtosend = BluetoothModule.needToSendRead(appcontext);
                // Needs entries for user_type and user_id in the pending map; only the patient
                // level is checked with containsKey, and a missing patient is treated as an empty
                // map.
                tempMap = (LinkedHashMap) needtosend.get(user_type);
                tempMap = (LinkedHashMap) tempMap.get(user_id);

                if (mPatient != 1)
                {
                    pat_id = mPatient;
                    if (tempMap.containsKey(pat_id))
                        tempMap = (LinkedHashMap) tempMap.get(pat_id);
                    else
                    {
                        tempMap = new LinkedHashMap<Integer, byte[]>();

                    }

                }
                else
                {
                    pat_id = Integer.parseInt(patient_Id);
                    if (tempMap.containsKey(pat_id))
                        tempMap = (LinkedHashMap) tempMap.get(pat_id);
                    else
                    {
                        tempMap = new LinkedHashMap<Integer, byte[]>();
                    }
                }
                // Collections.max over record numbers: keys {1, 3, 2} give max 3, so the newest
                // record goes first.
                if (!tempMap.isEmpty())
                {max = (Integer) Collections.max(tempMap.keySet());}
                else max=1;
            }
            // A named file skips the pending map: it is read into ecgString and sent with f 0.
            if (!fileToRead.equals(""))
            {

                getEcgData(fileToRead, true);
                try
                {
                    sendData(0);
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                }
            }
             else
            {
                if (flagAutoSend)
                {
                    if (!started) return;
                    // Recording names join user_id, a patient id, "ecg", max and ".inp". Type 2
                    // uses the "selfpatient" preference; types 3 and 4 use pat_id, so user "12",
                    // pat_id 7 and max 3 give "127ecg3.inp". Other types load nothing and
                    // ecgString keeps its current value.
                    switch (user_type)
                    {
                        case 2:
                            StringBuilder frmName = new StringBuilder("");
                            frmName.append(user_id);
                            frmName.append(tokenPref.getInt("selfpatient", 0));
                            frmName.append("ecg");
                            frmName.append(max).append(".inp");

                            getEcgData(frmName.toString(), false);
                            break;
                        case 3:
                            getEcgData(user_id + pat_id + "ecg" + max + ".inp", false);
                            break;
                        case 4:
                            getEcgData(user_id + pat_id + "ecg" + max + ".inp", false);
                            break;
                        default:
                            break;
                    }
                    // Cleared before the upload so the wait below and the one inside sendData both
                    // wait for this upload's success.
                    flag_responseECG = false;
                    try
                    {
                        sendData(max);
                    }
                    catch (IOException ioException)
                    {
                        ioException.printStackTrace();
                    }
                    while (!flag_responseECG)
                    {
                        if (!started) return;
                        try
                        {
                            sleep(200);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        if (flag_server_error_counter > 5)
                        {
                            started = false;
                            break;
                        }
                    }
                    flag_responseECG = false;

                    // reload the pending map after the upload
                    needtosend = BluetoothModule.needToSendRead(appcontext);
                    tempMap = (LinkedHashMap) needtosend.get(user_type);
                    tempMap = (LinkedHashMap) tempMap.get(user_id);
                    if (mPatient != 1){
                        pat_id = mPatient;
                        tempMap = (LinkedHashMap) tempMap.get(pat_id);
                        }
                    else
                    {
                        pat_id = Integer.parseInt(patient_Id);
                       tempMap = (LinkedHashMap) tempMap.get(pat_id);

                    }

                    // Here an empty map gives 0, not the 1 used before the upload; a missing
                    // patient entry throws NullPointerException at the size call.
                    if(tempMap.keySet().size()>0) {max = (Integer) Collections.max(tempMap.keySet());}
                    else max = 0;

                }
                else
                {
                    // Manual mode reads the record-1 files for the same user types and sends with
                    // f 2; the pending map is not changed here.
                    switch (user_type)
                    {
                        case 2:
                            StringBuilder frmName = new StringBuilder("");
                            frmName.append(user_id);
                            frmName.append(tokenPref.getInt("selfpatient", 0));
                            frmName.append("ecg");
                            frmName.append(1).append(".inp");

                            getEcgData(frmName.toString(), false);
                            break;
                        case 3:
                            getEcgData(user_id + pat_id + "ecg1.inp", false);
                            break;
                        case 4:
                            getEcgData(user_id + pat_id + "ecg1.inp", false);
                            break;
                        default:
                            break;
                    }
                    flag_responseECG = false;
                    try
                    {
                        sendData(2);
                    }
                    catch (IOException ioException)
                    {
                        ioException.printStackTrace();
                    }
                    while (!flag_responseECG)
                    {
                        try
                        {
                            if (!started) return;
                            sleep(200);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    flag_responseECG = false;


                }

            }
        }
    }

    /**
     * Shared by Test and both workers; volleyInit sets them and each worker constructor sets them
     * again.
     */
    public Context appcontext;
    public volatile Handler apphandler;
    public BluetoothModule bluetoothModule;
    /**
     * Created by volleyInit and stopped and dropped by stopTest and at the end of
     * ServerThread.run. getSomething checks for null before queuing, but signIn and both sendData
     * methods add without a check, so volleyInit must run first.
     */
    public RequestQueue requestQueue;

    public String LOG_TAG = "KSRV";
    /**
     * Field initializers run in order, so responseServer exists when typeMes reads index 9; the
     * array is fresh, so typeMes starts at 0 until readPDataFiles sets it.
     */
    public byte[] responseServer = new byte[2000];

    /**
     * Set by an "sse_measurement" event or by ServerThread when polling finds a new id; it ends
     * both the 2320 tick thread and the result wait loop.
     */
    public volatile boolean flagEndOfCalculation = false;
    /**
     * Written by the SSE handler and by the measurement parser; only a true value saves the result
     * to results.klb, and false makes ServerThread send 51.
     */
    public volatile boolean succeeded = false;
    /**
     * testId selects the measurement fetched after the calculation; testNum is the number sent
     * with 51.
     */
    public volatile int testId = 0;
    public volatile int testNum = 0;
    public volatile byte typeMes = responseServer[9];
    public volatile byte testTypeUser = 0;

    public volatile String serial = "";
    public volatile String firmware = "";
    public volatile String atd = "";
    /**
     * patient_Id is parsed as an int when mPatient is 1, so its default "0" leads to message 914.
     * token, _status and user_id come from volleyInit or the login reply.
     */
    public volatile String patient_Id = "0", token = "", _status = "", user_id = "";
    public volatile int staff_id = 0;
    /**
     * 77 only until volleyInit reads the stored type (default 0). Type 2 uses the "selfpatient"
     * preference, type 4 takes the staff path, and the login reply in mode 7 overwrites it.
     */
    public volatile int user_type = 77;
    public volatile float customGlucose;
    public volatile int customsBP, customdBP, pat_id;
    public volatile File ecg;
    /**
     * Set only when a login reply parses; ServerApiVerification waits on it before its first GET.
     */
    public volatile boolean signInFlag = false;
    /**
     * Set by upload error listeners and cleared by the upload wait loops after they queue the
     * request again.
     */
    public volatile boolean flag_connection_broken = false;
    /**
     * Record number of the recording being uploaded; it selects both the .inp and the .dt file
     * names and the pending-map key removed on success.
     */
    public volatile int max = 0;
    public volatile int flag_server_error_counter = 0;

    public volatile String fileToRead = "";


    /**
     * Raw map reused for different levels of the pending map: after each step it holds a
     * user-level or patient-level map, depending on how far the lookup went.
     */
    public volatile LinkedHashMap tempMap;
    public volatile LinkedHashMap userMap, needtosend;

    public SharedPreferences sharedPreferences, tokenPref;
    public SharedPreferences.Editor sharedPrefsEdit;
    /**
     * Last built handler messages; listeners on the main thread and worker threads both overwrite
     * them.
     */
    public Message messagess, message;
    public String ecgString = "", time = "", timeZone = "";
    /**
     * Upload success flag; success listeners set it, and the sendECGDATA and sendData loops wait
     * on it.
     */
    public volatile boolean flag_responseECG = false;
    public String myApiUrl;
    public ServerThread serverThread;
    public ServerApiVerification serverApiVerification;
    public SSEHandler sseHandler;
    public String URL = "";
    public JsonObjectRequest jsObjRequest;
    /**
     * Set at the end of every GET success and by the login success listener; each worker step
     * clears it before or after waiting.
     */
    public volatile boolean flag_response = false;
    /**
     * last_id holds the newest measurement id before the upload; current_id holds the newest one
     * after it.
     */
    public volatile int last_id = 0, current_id = 0;
    /**
     * -1 until the first request is queued; every queued request resets it, so elapsed times refer
     * to the latest request.
     */
    public long validationRequestStartTime = -1;
    /**
     * Pause in milliseconds between polls of the newest id; it is multiplied by 1.5 before each
     * use and never reset.
     */
    public int timer = 2000;
    /**
     * Starts true; stopTest clears it, and every wait loop and getSomething check it.
     */
    public volatile boolean started = true;


    public Test() {
        byteArrayFromStringToCharArray("test2");
        byteArrayFromStringToCharArray("2");
    }

    /**
     * Encodes the text as UTF-16, which in Java starts with a two-byte big-endian byte-order mark,
     * drops that mark and copies the rest into a zero-filled 32-byte array. "test2" gives the ten
     * bytes 00 74 00 65 00 73 00 74 00 32, then 22 zeros. Text longer than 16 characters overflows
     * the array and throws ArrayIndexOutOfBoundsException.
     */
    public byte[] byteArrayFromStringToCharArray(String hex) {
        byte[] bytes = new byte[32];
        byte[] array = hex.getBytes(StandardCharsets.UTF_16);
        for (int i=2; i<array.length;i++)
        {bytes[i-2]=array[i];}

        return bytes;
    }



    /**
     * Tears down in order: closes the SSE stream, stops the request queue, cancels and stops
     * Bluetooth, clears started so each worker wait loop returns at its next check, drops
     * references, then lets checkInternet flip the network state.
     */
    public void stopTest()
    {
        if (eventSource != null)
        {
            eventSource.close();

        }
        sseHandler = null;
        start = false;
        if (eventSource != null)
        {
            eventSource.close();
            eventSource = null;
        }
        if (requestQueue != null)
        {
            requestQueue.stop();
            requestQueue = null;
        }
        if (bluetoothModule != null)
        {
            bluetoothModule.flagCanceled = true;
            bluetoothModule.stopBluetooth();
        }
        if (bluetoothModule != null && bluetoothModule.btListenThread != null) bluetoothModule.btListenThread = null;
        if (bluetoothModule != null && bluetoothModule.btReadThreadTest != null) bluetoothModule.btReadThreadTest = null;
        started = false;
        if (bluetoothModule != null) bluetoothModule = null;
        serverThread = null;
        // Needs appcontext and apphandler set, as they are after volleyInit or any worker
        // constructor.
        checkInternet(appcontext, apphandler);

    }

    public int returnTestType()
    {
        return testType;
    }

    public void setTestType(int type)
    {
        this.testType = type;
    }


    /**
     * Turns Wi-Fi and mobile data off first, records arg as testType and starts the worker for
     * that mode; true means a worker thread started. Modes 1, 2 and 7 need
     * bluetoothModule.startTest to succeed. Modes 3, 4 and 6 start the upload thread without
     * creating a Bluetooth module. Mode 5 only prepares a firmware flash and returns false, as
     * does any unknown value.
     */
    public boolean startInit(Handler handler, Handler btHandler, Context context, int arg, String fileToRead, int patient)
    {
        stopInternet(context);
        this.setTestType(arg);
        switch (arg)
        {

            case 1:
                bluetoothModule = new BluetoothModule(handler, btHandler, context);
                serverThread = new ServerThread(handler, context, arg, fileToRead, patient);
                // Uses appcontext, which the worker constructor just above has set to context;
                // creating the worker first is what makes this the caller's context.
                sharedPreferences = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
                sharedPrefsEdit = sharedPreferences.edit();
                if (bluetoothModule.startTest(arg))
                {
                    serverThread.start();
                    return true;
                }
                else return false;

            case 5:
                bluetoothModule = new BluetoothModule(handler, btHandler, context);
                // Mode 5 builds a module, prepares the flash and starts the device routine, but
                // starts no worker, so it reports false.
                bluetoothModule.prepairFirmwareFlash(1);
                bluetoothModule.startNewKolibri(0);
                return false;


            case 2:
                bluetoothModule = new BluetoothModule(handler, btHandler, context);
                serverThread = new ServerThread(handler, context, arg, fileToRead, patient);
                sharedPreferences = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
                sharedPrefsEdit = sharedPreferences.edit();
                if (bluetoothModule.startTest(arg))
                {
                    serverThread.start();
                    return true;
                }
                else return false;


            case 3:
                serverThread = new ServerThread(handler, context, arg, fileToRead, patient);
                sharedPreferences = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
                sharedPrefsEdit = sharedPreferences.edit();
                serverThread.start();
                return true;


            case 4:
                serverThread = new ServerThread(handler, context, arg, fileToRead, patient);
                sharedPreferences = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
                sharedPrefsEdit = sharedPreferences.edit();
                serverThread.start();
                return true;

            case 6:
                serverThread = new ServerThread(handler, context, arg, fileToRead, patient);
                sharedPreferences = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
                sharedPrefsEdit = sharedPreferences.edit();
                serverThread.start();
                return true;
            case 7:
                bluetoothModule = new BluetoothModule(handler, btHandler, context);
                serverApiVerification = new ServerApiVerification(handler, context);
                sharedPreferences = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
                sharedPrefsEdit = sharedPreferences.edit();
                if (bluetoothModule.startTest(arg))
                {
                    serverApiVerification.start();
                    return true;
                }
                else return false;

            default:

                return false;
        }
    }

    /**
     * Logs in with the stored user credentials; IOException is printed rather than passed on.
     */
    public void sign()
    {
        try
        {
            signIn(false);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * With kol true, decodes fixed Base64 credentials built into the code; otherwise reads "lgn"
     * and "pwd" from the "l" preferences, empty when absent. Queues a POST of {username,
     * password}; success stores token, _status and user_id (plus user_type for kol) and sets
     * signInFlag. Only the kol path reports to the handler with 16640.
     */
    public void signIn(boolean kol) throws IOException
    {
        String url = KolibriApp.domain + "/api/login";
        String username, password;
        SharedPreferences sharedPreferences = appcontext.getSharedPreferences("l", Context.MODE_PRIVATE);
        if (kol)
        {
            // The decoded texts are used as they are; no preference value takes part in this path.
            username = new String(java.util.Base64.getDecoder().decode("dXNlckBtYWlsLnRlc3Q="));
            password = new String(java.util.Base64.getDecoder().decode("cGFzc3dvcmQ="));
        }
        else
        {
            username = sharedPreferences.getString("lgn", "");
            password = sharedPreferences.getString("pwd", "");
        }

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final String requestBody = jsonObject.toString();

        jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        response.toString();

                        // flag_response is set before parsing, so it is true even when the reply
                        // lacks a field and signInFlag stays false.
                        flag_response = true;
                        if (kol)
                        {
                            messagess = Message.obtain(apphandler, 16640, Verify.verifyResponseStructure(SMTHNG_LOGIN, response, 0), (int) (System.currentTimeMillis() - validationRequestStartTime));

                            apphandler.sendMessage(messagess);
                            try
                            {
                                // The token is read by every later Authorization header as "Bearer
                                // " plus this value.
                                token = response.get("token").toString();
                                _status = response.get("_status").toString();
                                user_id = response.get("user_id").toString();
                                user_type = response.getInt("user_type");


                                signInFlag = true;
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                token = response.get("token").toString();
                                _status = response.get("_status").toString();
                                user_id = response.get("user_id").toString();

                                messagess = Message.obtain(apphandler, 2307, "token =" + token + "\n_status=" + _status + "\nuser_id=" + user_id);
                                apphandler.sendMessage(messagess);

                                signInFlag = true;
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Login errors never set flagError, so loops that resend on flagError keep
                        // waiting rather than resending. The validation run reports the failed login.
                        flagWasError = true;
                        // In kol mode a failed login reports 16640 with 0 and 0, whatever the
                        // cause.
                        if (kol) apphandler.sendMessage(Message.obtain(apphandler, 16640, 0, 0));

                        // Without a reply body nothing more is reported, so timeouts only set
                        // flagWasError.
                        if (error == null) return;
                        if (error.networkResponse == null) return;
                        if (error.networkResponse.data == null) return;
                        try
                        {
                            Log.e("VOLLEY", new String(error.networkResponse.data, "UTF-8"));

                        }
                        catch (UnsupportedEncodingException uns)
                        {
                            uns.printStackTrace();
                        }

                        // Each known status sends 2306 with a fixed text; 422 sends the body's
                        // "message" field, and nothing when that field is absent. Other codes send
                        // nothing.
                        switch (error.networkResponse.statusCode)
                        {
                            case 400:
                                messagess = Message.obtain(apphandler, 2306, "400 BadRequest payload format error\nневерный формат данных");
                                apphandler.sendMessage(messagess);
                                break;
                            case 401:
                                messagess = Message.obtain(apphandler, 2306, "401 \tUnauthorized \tuser is locked \tпользователь зблокирован");
                                apphandler.sendMessage(messagess);
                                break;
                            case 406:
                                messagess = Message.obtain(apphandler, 2306, "406\tNotAcceptable формат запроса правильный но сервер не смог правилльно его обработать");
                                apphandler.sendMessage(messagess);
                                break;
                            case 422:
                                String bodyString = new String(error.networkResponse.data);
                                String message = trimMessage(bodyString, "message");
                                if (message != null)
                                {
                                    messagess = Message.obtain(apphandler, 2306, "422 " + message);
                                    apphandler.sendMessage(messagess);
                                }
                                break;
                            case 500:
                                messagess = Message.obtain(apphandler, 2306, "500 \tInternalServerError ошибка сервера");
                                apphandler.sendMessage(messagess);
                                break;
                            case 502:
                                messagess = Message.obtain(apphandler, 2306, "502 \tService unavailable");
                                apphandler.sendMessage(messagess);
                                break;
                            default:

                                break;
                        }
                    }
                }
        ) {

            @Override
            public String getBodyContentType()
            {
                return "application/json; charset=utf-8";
            }

            // The captured requestBody is never null here, since JSONObject.toString always
            // returns text, so no null check is needed.
            @Override
            public byte[] getBody()
            {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }
        };

        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);

        requestQueue.add(jsObjRequest);
        validationRequestStartTime = System.currentTimeMillis();
    }

    /**
     * Builds a GET URL for the kind and queues it with the bearer token and an Accept-Language
     * header; the success listener then parses by kind. Each success that parses without a runtime
     * exception ends with flag_response set, and each error sets flagError and flagWasError.
     */
    public void getSomething(int smthng, int measId, String add) throws IOException
    {

        switch (smthng)
        {
            // "" uses measId as the user id; "staff" uses staff_id and ignores measId.
            case SMTHNG_USER_INFO:
                if (add.equals(""))
                    URL = KolibriApp.domain + "/api/user/" + measId;
                else if (add.equals("staff"))
                {
                    URL = KolibriApp.domain + "/api/medical_staff/" + staff_id;
                }
                break;
            case SMTHNG_USER_SETTINGS:
                // measId 0 lists up to 1000 non-deleted patients sorted by full name; another
                // value fetches that one patient.
                if (measId == 0)
                    URL = KolibriApp.domain + "/api/patient?max_results=1000&where=_deleted==false&sort=full_name&sort=full_name";
                else
                    URL = KolibriApp.domain + "/api/patient/" + measId;
                break;

            case SMTHNG_NURSE_INFO:
                URL = KolibriApp.domain + "/api/medical_staff";
                break;
            case SMTHNG_TEST:
                // measId 0 asks for the newest succeeded measurement as a one-item list; the
                // listener then reads item 0 of "_items".
                if (measId == 0)
                {
                    URL = KolibriApp.domain + "/api/measurements?embedded={\"measurements_parameters\":true,\"measurement_diseases\":true}&sort=[(\"_created\",-1)]&where=succeeded==true&max_results=1";
                }
                else URL = KolibriApp.domain + "/api/measurements/" + measId + "?embedded={%22measurements_parameters%22:true,%20%22measurement_diseases%22:true}";
                break;
            case SMTHNG_TEST_ARCHIVE:
                // A non-empty add is a creation-date lower bound; otherwise a non-zero measId is a
                // page number of succeeded measurements, and 0 lists all.
                if (!add.equals(""))
                {
                    URL = KolibriApp.domain + "/api/measurements?sort=[(\"_created\",-1)]&where=_created>=\"" + add + "\"";
                }
                else if (measId != 0)//  for endless page archive
                {
                    URL = KolibriApp.domain + "/api/measurements?where=succeeded==true&sort=[(\"_created\",-1)]&page=" + measId;
                }
                else
                {
                    URL = KolibriApp.domain + "/api/measurements?sort=[(\"_created\",-1)]";
                }
                break;
            case SMTHNG_BALANCE_HISTORY:
                // A non-empty add is an upper date bound, paired with a fixed lower bound;
                // otherwise measId pages as for the archive.
                if (!add.equals(""))
                {
                    URL = KolibriApp.domain + "/api/user_balance_history?sort=[(\"_created\",-1)]&where=_created>=\"2017-05-01\"and_created<=\"" + add + "\"";
                }
                else if (measId != 0)
                {
                    URL = KolibriApp.domain + "/api/user_balance_history?sort=[(\"_created\",-1)]&page=" + measId;
                }
                else
                {
                    URL = KolibriApp.domain + "/api/user_balance_history?sort=[(\"_created\",-1)]";
                }
                break;
            case SMTHNG_LAST_TEST_NUMBER://последний номер теста
                // Type 2 accounts get the newest measurement overall; other types get measurements
                // filtered by the patient id in measId, newest first.
                if (user_type != 2) URL = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]&where=_patient_id==" + measId;
                else
                {
                    URL = KolibriApp.domain + "/api/measurements?sort=[(%22_created%22,%20-1)]&max_results=1";
                }
                break;
            case SMTHNG_COUNTRIES:
                URL = KolibriApp.domain + "/api/country?max_results=300";
                break;
            case SMTHNG_SYSTEM_SETTINGS:
                URL = KolibriApp.domain + "/api/system_settings/";
                break;
            case SMTHNG_TARIFICATION_ZONE:
                if (measId == 0)
                    URL = KolibriApp.domain + "/api/user_tarification_plan?embedded={%22plan%22:1}";
                else
                    URL = KolibriApp.domain + "/api/user_tarification_plan/" + measId + "/?embedded={\"tarification_zone\":1}";
                break;
            default:
                break;
        }
        // URL is a shared field that keeps its last value when a branch sets nothing:
        // SMTHNG_USER_INFO with an add other than "" or "staff" reuses the previous URL. This
        // check only skips sending when no URL was ever built.
        if (URL.equals("")) return;

        // The listeners capture smthng, measId and add, so each reply is parsed for its own
        // request even when several are in flight.
        jsObjRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        flagError = false;
                        response.toString();
                        switch (smthng)
                        {
                            case SMTHNG_SYSTEM_SETTINGS:
                            {
                                // In mode 7 the break leaves the switch, and flag_response is
                                // still set after it.
                                if (testType == 7)
                                {
                                    messagess = Message.obtain(apphandler, 16645, Verify.verifyResponseStructure(SMTHNG_SYSTEM_SETTINGS, response, 0), (int) (System.currentTimeMillis() - validationRequestStartTime));
                                    apphandler.sendMessage(messagess);
                                    break;
                                }
                                try
                                {
                                    // Reads four fields of the first settings item without storing
                                    // them; a missing field only prints a JSONException.
                                    JSONArray objects = response.getJSONArray("_items");
                                    JSONObject object = objects.getJSONObject(0);
                                    object.getString("country");
                                    object.getString("currency");
                                    object.getString("language");
                                    object.getString("test_units");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            }

                            case SMTHNG_TEST:
                            {
                                if (testType == 7)
                                {
                                    messagess = Message.obtain(apphandler, 16648, Verify.verifyResponseStructure(SMTHNG_TEST, response, 0), (int) (System.currentTimeMillis() - validationRequestStartTime));

                                    apphandler.sendMessage(messagess);
                                }
                                else
                                {
                                    // Builds dataSet with "TestInfo" (string fields of the
                                    // measurement) and "Parameters" (group name to a list of
                                    // 12-string rows), plus a summary text for the handler.
                                    StringBuilder result = new StringBuilder("");
                                    LinkedHashMap<String, Object> dataSet = new LinkedHashMap<String, Object>();
                                    LinkedHashMap<String, Object> testInfo = new LinkedHashMap<String, Object>();
                                    LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
                                    ArrayList<String[]> findings = new ArrayList<String[]>();
                                    ArrayList<String[]> diseases = new ArrayList<String[]>();

                                    try
                                    {
                                        String updated = "";
                                        String diseasesString = "";
                                        String findingsString = "";
                                        int countOfDiseases = 0, countOfFindings = 0;
                                        JSONObject object = response;
                                        // For measId 0 the reply is a list, so the measurement is
                                        // its first item.
                                        if (measId == 0)
                                        {
                                            JSONArray array = object.getJSONArray("_items");
                                            object = array.getJSONObject(0);
                                        }

                                        JSONObject jsonObject1, jsonObject2;
                                        String timestamp = "", timezone = "";
                                        String etag = "";
                                        if (object.has("_etag"))
                                        {
                                            etag = object.getString("_etag");
                                        }
                                        int num = 0;
                                        if (object.has("num"))
                                        {
                                            num = object.getInt("num");
                                            // testNum is updated as soon as it is read, even if
                                            // later parsing fails.
                                            testNum = num;
                                        }
                                        int id = 0;
                                        if (object.has("_id"))
                                        {
                                            id = object.getInt("_id");
                                        }
                                        int patientID = 0;
                                        if (object.has("_patient_id"))
                                        {
                                            patientID = object.getInt("_patient_id");
                                        }
                                        if (object.has("_updated"))
                                        {
                                            updated += object.getString("_updated");
                                        }
                                        if (object.has("count_of_diseases"))
                                        {
                                            countOfDiseases = object.getInt("count_of_diseases");
                                        }
                                        if (object.has("timestamp"))
                                        {
                                            timestamp = object.getString("timestamp");
                                        }
                                        if (object.has("timezone"))
                                        {
                                            timezone = object.getString("timezone");
                                        }
                                        if (object.has("count_of_findings"))
                                        {
                                            countOfFindings = object.getInt("count_of_findings");
                                        }

                                        if (object.has("succeeded"))
                                        {
                                            succeeded = object.getBoolean("succeeded");
                                        }
                                        boolean viewed = false;
                                        if (object.has("viewed"))
                                        {
                                            viewed = object.getBoolean("viewed");
                                        }

                                        result.append("measurementId=" + id + " num=" + num + " patientId" + patientID + " updated" + updated + "\n");
                                        result.append("countOfDiseases" + countOfDiseases + " count_of_findings=" + countOfFindings);

                                        // 65 is kept only in the summary text when the key is
                                        // absent; TestInfo gets the value only when present, and a
                                        // JSON null, read as the text "null", becomes 0.
                                        int customGlucose = 65;
                                        if (object.has("custom_glucose"))
                                        {
                                            String s = object.getString("custom_glucose");
                                            if (s.equals("null")) customGlucose = 0;
                                            else customGlucose = object.getInt("custom_glucose");
                                            testInfo.put("custom_glucose", customGlucose + "");
                                        }
                                        int custom_pressure = 65;
                                        if (object.has("custom_pressure"))
                                        {
                                            String s = object.getString("custom_pressure");
                                            if (s.equals("null")) custom_pressure = 0;
                                            else custom_pressure = object.getInt("custom_pressure");
                                            testInfo.put("custom_pressure", custom_pressure + "");
                                        }

                                        int sourcesignal_usefulpercentage = 0;
                                        if (object.has("sourcesignal_usefulpercentage_value"))
                                        {
                                            sourcesignal_usefulpercentage = object.getInt("sourcesignal_usefulpercentage_value");
                                        }
                                        int sourcesignal_noisestd = 0;
                                        if (object.has("sourcesignal_noisestd_value"))
                                        {
                                            sourcesignal_noisestd = object.getInt("sourcesignal_noisestd_value");
                                        }
                                        String executor = "";
                                        if (object.has("executor"))
                                        {
                                            executor = object.getString("executor");
                                        }
                                        testInfo.put("num", num + "");
                                        testInfo.put("executor", executor);
                                        testInfo.put("_etag", etag);
                                        testInfo.put("_id", id + "");
                                        testInfo.put("_patient_id", patientID + "");
                                        testInfo.put("_updated", updated + "");

                                        testInfo.put("timestamp", timestamp);
                                        testInfo.put("timezone", timezone);

                                        testInfo.put("count_of_diseases", countOfDiseases + "");
                                        testInfo.put("count_of_findings", countOfFindings + "");

                                        testInfo.put("sourcesignal_noisestd_value", sourcesignal_noisestd + "");
                                        testInfo.put("sourcesignal_usefulpercentage_value", sourcesignal_usefulpercentage + "");
                                        testInfo.put("viewed", viewed + "");
                                        result.append("\ncustomGlucose=" + customGlucose + " customPressure" + custom_pressure);

                                        // measurement_diseases must exist; without it a
                                        // JSONException skips findings and parameters, but dataSet
                                        // is still saved with the TestInfo gathered so far.
                                        jsonObject1 = object.getJSONObject("measurement_diseases");
                                        if (countOfDiseases > 0)
                                        {
                                            // Diseases sit two single-key levels deep; only the
                                            // first key at each level is followed, and the
                                            // second-level key becomes the Parameters entry name.
                                            jsonObject2 = jsonObject1.getJSONObject("diseases");
                                            result.append("\ndiseases");
                                            String sss = jsonObject2.keys().next();
                                            jsonObject2 = jsonObject2.getJSONObject(sss);
                                            sss = jsonObject2.keys().next().toString();
                                            diseasesString = sss;
                                            jsonObject2 = jsonObject2.getJSONObject(sss);
                                            Iterator x = jsonObject2.keys();
                                            while (x.hasNext())
                                            {
                                                try
                                                {
                                                    JSONObject jsonObject5 = jsonObject2.getJSONObject(x.next().toString());
                                                    String code = jsonObject5.getString("code");
                                                    int threshold = jsonObject5.getInt("threshold");
                                                    float Value = Float.parseFloat(jsonObject5.getString("value"));
                                                    // The value is truncated toward zero: "87.9" gives
                                                    // "87".
                                                    String f = "" + (int) Value;
                                                    String name = jsonObject5.getString("name");
                                                    String handLink = jsonObject5.getString("handbook_link");


                                                    String[] customS = {code + "", threshold + "", f + "", name + "", "", "", "", "", "%", "0", "", handLink};

                                                    diseases.add(customS);
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        if (countOfFindings > 0)
                                        {
                                            jsonObject2 = jsonObject1.getJSONObject("findings");
                                            String sss2 = jsonObject2.keys().next();
                                            jsonObject2 = jsonObject2.getJSONObject(sss2);
                                            sss2 = jsonObject2.keys().next().toString();
                                            findingsString = sss2;
                                            JSONObject jsonObject3;
                                            jsonObject1 = jsonObject2.getJSONObject(sss2);
                                            Iterator x2 = jsonObject1.keys();


                                            while (x2.hasNext())
                                            {
                                                try
                                                {
                                                    int threshold = 0;

                                                    String value = "";
                                                    String name = "";
                                                    String method = "";
                                                    String handLink = "";
                                                    jsonObject3 = jsonObject1.getJSONObject(x2.next().toString());

                                                    threshold = jsonObject3.getInt("threshold");


                                                    float Value = Float.parseFloat(jsonObject3.getString("value"));
                                                    value = "" + (int) Value;
                                                    name = jsonObject3.getString("name");
                                                    method = jsonObject3.getString("measurement_method");
                                                    handLink = jsonObject3.getString("handbook_link");
                                                    String code = jsonObject3.getString("code");

                                                    // Finding rows use the same layout as parameter
                                                    // rows: "%" as units, "0" as flag, and the
                                                    // measurement method in the eleventh slot; disease
                                                    // rows leave that slot empty.
                                                    String[] customS = {code, threshold + "", value + "", name + "", "", "", "", "", "%", "0", method, handLink};

                                                    findings.add(customS);
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        if (!diseasesString.equals("")) parameters.put(diseasesString, diseases);
                                        if (!findingsString.equals("")) parameters.put(findingsString, findings);

                                        // Each parameter entry holds one named group, the first
                                        // key; the group's rows are keyed by integer strings.
                                        JSONObject jsonObjectParameters = object.getJSONObject("measurements_parameters");

                                        Iterator groupParameters = jsonObjectParameters.keys();
                                        String group = "";
                                        int flag = 0;
                                        while (groupParameters.hasNext())
                                        {
                                            JSONObject jsonObjectGroup = jsonObjectParameters.getJSONObject("" + groupParameters.next());
                                            Iterator nextIterator = jsonObjectGroup.keys();
                                            if (nextIterator.hasNext())
                                            {
                                                group = nextIterator.next().toString();
                                                jsonObjectGroup = jsonObjectGroup.getJSONObject(group);
                                            }

                                            // The TreeMap orders rows numerically, so key "10"
                                            // follows "9" rather than "1"; a non-integer key
                                            // throws NumberFormatException.
                                            TreeMap<Integer, JSONObject> objectTreeMap = new TreeMap<Integer, JSONObject>();
                                            Iterator c = jsonObjectGroup.keys();
                                            while (c.hasNext())
                                            {
                                                String next = c.next().toString();
                                                objectTreeMap.put(Integer.parseInt(next), jsonObjectGroup.getJSONObject(next));
                                            }

                                            ArrayList<String[]> array = new ArrayList<String[]>();

                                            Iterator y = objectTreeMap.keySet().iterator();
                                            while (y.hasNext())
                                            {

                                                String code = "";
                                                int threshold = 0;
                                                String value = "";
                                                String name = "", handLink = "";
                                                int reliability = 0;
                                                String shortName = "";

                                                String units = "";
                                                String norm_max = "";
                                                String norm_min = "";

                                                JSONObject pa = objectTreeMap.get(y.next());
                                                name = pa.getString("name");
                                                norm_max = pa.getString("norm_max");
                                                norm_min = pa.getString("norm_min");
                                                reliability = pa.getInt("reliability");

                                                shortName = pa.getString("short_name");
                                                threshold = pa.getInt("threshold");
                                                handLink = pa.getString("handbook_link");
                                                // A JSON null unit, read as the text "null", becomes
                                                // an empty string.
                                                boolean mm = pa.getString("units").equals("null");
                                                units = (mm) ? "" : pa.getString("units");
                                                value = pa.getString("value");
                                                boolean nn = norm_min.equals("null");
                                                boolean kk = norm_max.equals("null");
                                                boolean tt = value.equals("null");
                                                // Flag 0 means in range or not comparable, 1 below
                                                // norm_min, 2 above norm_max: value 5.2 with
                                                // norm_min 3.5 and norm_max 5.0 gives 2.
                                                if (nn | kk | tt)
                                                {
                                                    flag = 0;
                                                }
                                                else
                                                {
                                                    // a non-numeric value gives 0, as a "null" one does
                                                    flag = 0;
                                                    boolean isnum = NumberUtils.isNumber(value);
                                                    if (isnum)
                                                    {
                                                        float valF = Float.parseFloat(value);
                                                        float min = Float.parseFloat(norm_min);
                                                        float max = Float.parseFloat(norm_max);
                                                        boolean less_than_min = valF < min;
                                                        boolean inRange = (valF >= min) & (valF <= max);
                                                        boolean more_than_max = valF > max;

                                                        if (less_than_min)
                                                        {
                                                            flag = 1;
                                                        }
                                                        else if (inRange)
                                                        {
                                                            flag = 0;
                                                        }
                                                        else if (more_than_max)
                                                        {
                                                            flag = 2;
                                                        }
                                                    }
                                                }


                                                // Row layout: code, threshold, value, name,
                                                // norm_max, norm_min, reliability, short name,
                                                // units, flag, method and handbook link; code stays
                                                // empty for parameter rows.
                                                array.add(new String[]{code + "", threshold + "", value + "", name + "", norm_max + "", norm_min + "", reliability + "", shortName + "", units + "", flag + "", "", handLink});
                                            }
                                            parameters.put(group, array);
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }


                                    dataSet.put("TestInfo", testInfo);
                                    dataSet.put("Parameters", parameters);
                                    // Only succeeded results are saved, keyed by
                                    // serverThread.mPatient in results.klb, so saving needs a
                                    // ServerThread to exist; 2313 is sent after the file is
                                    // written.
                                    if (succeeded)
                                    {
                                        saveLastResultData("results.klb", dataSet, serverThread.mPatient, appcontext);
                                        apphandler.sendEmptyMessage(2313);
                                    }

                                    // Dropping the worker and module references happens for failed
                                    // results as well; the running worker thread continues with
                                    // its own code.
                                    serverThread = null;

                                    bluetoothModule = null;
                                    apphandler.sendEmptyMessage(1);
                                    messagess = Message.obtain(apphandler, 2310, result);
                                    apphandler.sendMessage(messagess);
                                }

                                flag_response = true;
                                break;
                            }
                            case SMTHNG_TEST_ARCHIVE:
                            {
                                StringBuilder result = new StringBuilder("");
                                JSONArray array = null;
                                JSONObject meta;
                                try
                                {
                                    // Logs each archive item as text; a missing "_items" leaves
                                    // array null.
                                    array = response.getJSONArray("_items");
                                    meta = response.getJSONObject("_meta");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    meta = null;
                                }
                                try
                                {
                                    // A reply without "_meta" leaves meta null; only JSONException
                                    // is caught here.
                                    result.append("currentPage" + meta.getInt("page") + " max_ " + meta.getInt("max_results") + " total " + meta.getInt("total"));
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                for (int i = 0; i < array.length(); i++)
                                {
                                    try
                                    {
                                        JSONObject item = array.getJSONObject(i);
                                        String created = item.getString("_created");
                                        String id = item.getString("_id");
                                        String patientId = item.getString("_patient_id");
                                        String updated = item.getString("_updated");
                                        String countOfDiseases = item.getString("count_of_diseases");
                                        String customGlucose = item.getString("custom_glucose");
                                        String customPressure = item.getString("custom_pressure");
                                        String noiseExtra = item.getString("sourcesignal_noisestd_extra");
                                        String noiseReliability = item.getString("sourcesignal_noisestd_reliability");
                                        String noiseValue = item.getString("sourcesignal_noisestd_value");
                                        String usefulExtra = item.getString("sourcesignal_usefulpercentage_extra");
                                        String usefulReliability = item.getString("sourcesignal_usefulpercentage_reliability");
                                        String usefulValue = item.getString("sourcesignal_usefulpercentage_value");
                                        String succeededText = item.getString("succeeded");
                                        result.append("\nTEST_ARCHIVE\ncreated" + created + " meas_id " + id + " patient_id " + patientId + "updated" + updated
                                                + "\ncount_of_diseases " + countOfDiseases + " custom_glucose=" + customGlucose + " custom_pressure=" + customPressure
                                                + "\nnoisestd_extra=" + noiseExtra + " noisestd_reli=" + noiseReliability + " noisestd_value" + noiseValue
                                                + "\nusefulpercentage_extra=" + usefulExtra + " usefulpercentage_reli=" + usefulReliability + " usefulpercentage_value=" + usefulValue
                                                + "\nsucceeded=" + succeededText);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                messagess = Message.obtain(apphandler, 2310, result);
                                apphandler.sendMessage(messagess);
                                flag_response = true;
                                break;
                            }
                            case SMTHNG_USER_INFO:
                            {
                                if (testType == 7)
                                {
                                    messagess = Message.obtain(apphandler, 16643, Verify.verifyResponseStructure(SMTHNG_USER_INFO, response, 0), (int) (System.currentTimeMillis() - validationRequestStartTime));

                                    apphandler.sendMessage(messagess);
                                    break;
                                }
                                StringBuilder result = new StringBuilder("");
                                try
                                {

                                    // Stores balance and counters in the "l" preferences, clears
                                    // "remoteflag", and sends a summary text as 2310.
                                    String activated = response.getString("activated");
                                    String balance = response.getString("balance");
                                    int failed_tests = response.getInt("failed_tests");
                                    int free_tests_left = 0,
                                            free_tests = 0;

                                    // org.json's NULL equals Java null, so a JSON null free_tests
                                    // gives 0.
                                    if (response.get("free_tests").equals(null)) free_tests = 0;
                                    else free_tests = response.getInt("free_tests");

                                    free_tests_left = response.getInt("free_tests_left");
                                    String full_name = response.getString("full_name");
                                    String login_email = response.getString("login_email");
                                    int successful_test = response.getInt("successful_test");
                                    int bonus_measurement = response.getInt("bonus_measurement");
                                    int bonus_staff = response.getInt("bonus_staff");
                                    int bonus_patient = response.getInt("bonus_patient");
                                    // This local user_type shadows the field; the reply's type
                                    // goes only into preferences.
                                    int user_type = response.getInt("user_type");
                                    SharedPreferences mSetting = appcontext.getSharedPreferences("l", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mSetting.edit();
                                    editor.putString("balance", balance);
                                    editor.putBoolean("remoteflag", false);
                                    editor.putInt("failed_tests", failed_tests);
                                    editor.putInt("free_tests_left", free_tests_left);
                                    editor.putInt("successful_test", successful_test);
                                    editor.putInt("bonus_measurement", bonus_measurement);
                                    editor.putInt("bonus_staff", bonus_staff);
                                    editor.putInt("bonus_patient", bonus_patient);
                                    editor.putInt("user_type", user_type);
                                    // "block" is written only when present; a JSON null stores
                                    // false.
                                    if (response.has("block"))
                                    {
                                        boolean block = false;
                                        if (response.get("block").equals(null)) block = false;
                                        else block = response.getBoolean("block");
                                        editor.putBoolean("block", block);
                                    }
                                    editor.commit();


                                    result.append("\nUSER INFO\nactivated=" + activated + " balance=" + balance + " failed_tests=" + failed_tests + " free_tests" + free_tests_left + " of " + free_tests + "\n" + "full_name=" + full_name + " login_email=" + login_email + "successful_test=" + successful_test);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                messagess = Message.obtain(apphandler, 2310, result);
                                apphandler.sendMessage(messagess);
                                flag_response = true;
                                break;
                            }
                            case SMTHNG_BALANCE_HISTORY:
                            {
                                StringBuilder result = new StringBuilder("");
                                JSONArray array = null;
                                try
                                {
                                    array = response.getJSONArray("_items");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                // Declared outside the loop, so a field missing from one item
                                // keeps the previous item's value in that item's text.
                                String invoiceID = "", updated = "", amount = "", currency = "", description = "", measurements_id = "", operation = "", operationText = "", operation_type = "";

                                for (int i = 0; i < array.length(); i++)
                                {
                                    try
                                    {
                                        invoiceID = array.getJSONObject(i).getString("_id");
                                        array.getJSONObject(i).getString("_invoice_id");
                                        updated = array.getJSONObject(i).getString("_updated");
                                        amount = array.getJSONObject(i).getString("amount");
                                        currency = array.getJSONObject(i).getString("currency");
                                        description = array.getJSONObject(i).getString("description");
                                        measurements_id = array.getJSONObject(i).getString("measurements_id");
                                        operation = array.getJSONObject(i).getString("operation");
                                        operationText = array.getJSONObject(i).getString("operation_text");
                                        operation_type = array.getJSONObject(i).getString("operation_type");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    result.append("\nBALANCE_HISTORY\ninvoice_id=" + invoiceID + "_updated=" + updated + "amount=" + amount + "currency=" + currency + "\ndescription=" + description + "measurements_id=" + measurements_id + "\noperation=" + operation + "operation_text=" + operationText + "operation_type=" + operation_type);
                                }

                                messagess = Message.obtain(apphandler, 2310, result);
                                apphandler.sendMessage(messagess);
                                break;
                            }

                            case SMTHNG_COUNTRIES:
                            {
                                try
                                {
                                    // The country list is read but nothing is stored or reported.
                                    response.getJSONArray("_items");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            }

                            case SMTHNG_USER_SETTINGS:
                            {
                                if (testType == 7)
                                {
                                    messagess = Message.obtain(apphandler, 16644, Verify.verifyResponseStructure(SMTHNG_USER_SETTINGS, response, 0), (int) (System.currentTimeMillis() - validationRequestStartTime));
                                    apphandler.sendMessage(messagess);
                                    break;
                                }


                                // Each patient becomes {data: every field as text plus "lastsync",
                                // sync: {lastsync: Timestamp}, history: empty map} keyed by its
                                // _id. The same sync and history maps are shared by all entries.
                                LinkedHashMap<Integer, LinkedHashMap<String, Object>> pat = new LinkedHashMap<>();
                                LinkedHashMap<String, Object> patHist, patS, sync;
                                LinkedHashMap<String, String> pers;
                                int i, length, idd = 0;

                                try
                                {
                                    patHist = new LinkedHashMap<>();
                                    patS = new LinkedHashMap<>();
                                    pers = new LinkedHashMap<>();
                                    sync = new LinkedHashMap<>();
                                    JSONArray array = response.getJSONArray("_items");
                                    for (i = 0, length = array.length(); i < length; i++)
                                    {
                                        JSONObject object = array.getJSONObject(i);
                                        for (Iterator it = object.keys(); it.hasNext(); )
                                        {
                                            String s = it.next().toString();
                                            // An item without _id reuses the previous id and
                                            // replaces that patient's entry in the map.
                                            if (s.equals("_id")) idd = object.getInt(s);
                                            pers.put(s, object.getString(s));
                                        }
                                        // Timestamp.toString gives the form "yyyy-mm-dd
                                        // hh:mm:ss.fffffffff".
                                        pers.put("lastsync", new Timestamp(new Date().getTime()).toString());
                                        patS.put("data", pers);
                                        sync.put("lastsync", new Timestamp(new Date().getTime()));
                                        patS.put("sync", sync);
                                        patS.put("history", patHist);
                                        pat.put(idd, patS);
                                        pers = new LinkedHashMap<String, String>();
                                        patS = new LinkedHashMap<>();
                                    }
                                    // For type 2 the last listed patient's id becomes
                                    // "selfpatient" in sharedPreferences, the "Klbr" file opened
                                    // by startInit.
                                    if (user_type == 2) sharedPreferences.edit().putInt("selfpatient", idd).commit();
                                    File file = new File(appcontext.getFilesDir(), "");
                                    file.mkdir();

                                    file = new File(appcontext.getFilesDir(), "patients.data");
                                    // The old file is deleted and rewritten as a plain serialized
                                    // map, then encrypted in place by cryptoUtils.
                                    if (file.exists()) file.delete();
                                    ObjectOutputStream os = null;
                                    try
                                    {
                                        os = new ObjectOutputStream(new FileOutputStream(file));
                                        os.writeObject(pat);
                                        os.close();
                                    }
                                    catch (FileNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    KolibriApp.cryptoUtils.encryptFile(file, appcontext);

                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                flag_response = true;
                                break;
                            }

                            case SMTHNG_NURSE_INFO:
                            {
                                response.toString();
                                try
                                {
                                    // Reads the first staff item into the "l" preferences; fields
                                    // read without storing only check that they exist.
                                    JSONArray objects = response.getJSONArray("_items");
                                    JSONObject object = objects.getJSONObject(0);
                                    object.getInt("_id");
                                    int failed_tests = object.getInt("failed_tests");
                                    int free_tests_left = object.getInt("free_tests_left");
                                    String full_name = object.getString("full_name");
                                    object.getString("login_email");
                                    if (!object.getString("sex").equals("null")) object.getString("sex");
                                    object.getString("phone");
                                    object.getString("test_units");
                                    String language = object.getString("language");

                                    int exist_patient = object.getInt("exist_patient");
                                    int successful_test = object.getInt("successful_test");

                                    SharedPreferences pref = appcontext.getSharedPreferences("l", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putInt("exist_patient", exist_patient);
                                    // Stores the type from the field set at login or volleyInit,
                                    // not a value from this reply.
                                    editor.putInt("user_type", user_type);
                                    editor.putInt("failed_tests", failed_tests);
                                    editor.putInt("free_tests_left", free_tests_left);
                                    editor.putString("full_name", full_name);
                                    editor.putInt("successful_test", successful_test);
                                    editor.putString("language", language);
                                    editor.commit();


                                    File file = new File(appcontext.getFilesDir(), "");
                                    file.mkdir();

                                    file = new File(appcontext.getFilesDir(), "user.data");
                                    if (file.exists()) file.delete();
                                    ObjectOutputStream os = null;
                                    try
                                    {
                                        os = new ObjectOutputStream(new FileOutputStream(file));
                                        // The whole reply text is serialized as one String into
                                        // user.data, which is then encrypted.
                                        os.writeObject(response.toString());
                                        os.close();
                                    }
                                    catch (FileNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    KolibriApp.cryptoUtils.encryptFile(file, appcontext);

                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            }


                            case SMTHNG_TARIFICATION_ZONE:
                            {
                                response.toString();
                                response.toString();
                                if (testType == 7)
                                {
                                    messagess = Message.obtain(apphandler, 16642, Verify.verifyResponseStructure(SMTHNG_TARIFICATION_ZONE, response, 0), (int) (System.currentTimeMillis() - validationRequestStartTime));
                                    apphandler.sendMessage(messagess);
                                }
                                else
                                {
                                    try
                                    {
                                        // Reads the first plan item and stores bonuses, days left,
                                        // prices, plan name and activation date in the "l"
                                        // preferences.
                                        JSONArray objects = response.getJSONArray("_items");
                                        JSONObject object = objects.getJSONObject(0);
                                        JSONObject subObject = object.getJSONObject("plan");

                                        int days_left = object.getInt("days_left");
                                        int bonus_measurement = object.getInt("bonus_measurement");
                                        int bonus_patient = object.getInt("bonus_patient");
                                        int bonus_staff = object.getInt("bonus_staff");

                                        String testPrice = "";
                                        String pricePerPatient = "";
                                        String pricePerStaff = "";
                                        // A JSON null price is stored as "0"; otherwise the price
                                        // text is stored as sent.
                                        if (!subObject.get("test_price").equals(null))
                                            testPrice = subObject.getString("test_price");
                                        else testPrice = "0";
                                        if (!subObject.get("price_per_self_patient").equals(null))
                                            pricePerPatient = subObject.getString("price_per_self_patient");
                                        else pricePerPatient = "0";
                                        if (!subObject.get("price_per_staff").equals(null))
                                            pricePerStaff = subObject.getString("price_per_staff");
                                        else pricePerStaff = "0";
                                        String activationDate = object.getString("activation_date");
                                        String plan = subObject.getString("name");


                                        SharedPreferences mSetting = appcontext.getSharedPreferences("l", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor sharedPersEdit = mSetting.edit();
                                        sharedPersEdit.putInt("bonus_measurement", bonus_measurement);
                                        sharedPersEdit.putInt("bonus_patient", bonus_patient);
                                        sharedPersEdit.putInt("bonus_staff", bonus_staff);


                                        sharedPersEdit.putInt("days_left", days_left);
                                        sharedPersEdit.putString("cost_per_test", testPrice);
                                        sharedPersEdit.putString("cost_per_patient", pricePerPatient);
                                        sharedPersEdit.putString("cost_per_staff", pricePerStaff);
                                        sharedPersEdit.putString("plan_name", plan);
                                        sharedPersEdit.putString("activation_date", activationDate);
                                        sharedPersEdit.commit();
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                flag_response = true;
                                break;
                            }

                            case SMTHNG_LAST_TEST_NUMBER:
                            {
                                // Mode 7 reports the check and then still parses the id. An empty
                                // list throws JSONException and leaves both ids as they were.
                                if (testType == 7)
                                {
                                    messagess = Message.obtain(apphandler, 16646, Verify.verifyResponseStructure(SMTHNG_LAST_TEST_NUMBER, response, 0), (int) (System.currentTimeMillis() - validationRequestStartTime));
                                    apphandler.sendMessage(messagess);
                                }
                                try
                                {
                                    JSONArray objects = response.getJSONArray("_items");
                                    JSONObject object = objects.getJSONObject(0);
                                    if (object.has("_id"))
                                    {
                                        // An empty add writes last_id (before the upload); any
                                        // other text writes current_id.
                                        if (add.equals(""))
                                        {
                                            last_id = object.getInt("_id");
                                        }
                                        else current_id = object.getInt("_id");
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // Reached after every case, including the ones that break early, so each
                        // success releases the waiting worker.
                        flag_response = true;
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Every failure sets both flags and sends 2321; flagError makes the
                        // waiting loop resend the same kind.
                        flagWasError = true;
                        flagError = true;


                        apphandler.sendEmptyMessage(2321);
                        try
                        {
                            if (error.networkResponse != null)
                                if (error.networkResponse.data != null)
                                    Log.e("VOLLEY", new String(error.networkResponse.data, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException uns)
                        {
                            uns.printStackTrace();
                        }

                        // Status texts go out as 2306 only when a reply body exists and the code
                        // is listed; other errors send only 2321.
                        if (error.networkResponse == null) return;
                        if (error.networkResponse.data == null) return;
                        switch (error.networkResponse.statusCode)
                        {
                            case 200:
                                messagess = Message.obtain(apphandler, 2306, "200 Ok json object Данные получены");
                                apphandler.sendMessage(messagess);
                                break;
                            case 400:
                                String str = new String(error.networkResponse.data);
                                messagess = Message.obtain(apphandler, 2306, "400 " + str);
                                apphandler.sendMessage(messagess);
                                break;
                            case 404:
                                messagess = Message.obtain(apphandler, 2306, "404 NotFound неправильный id пользователя");
                                apphandler.sendMessage(messagess);
                                break;
                            case 422:
                                messagess = Message.obtain(apphandler, 2306, "422 \tUnprocessableEntity");
                                apphandler.sendMessage(messagess);
                                break;
                        }

                    }
                }
        )
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                String connectiontext = "Bearer " + token;
                headers.put("Authorization", connectiontext);
                // The language comes from the "lang" key of the "Klbr" preferences, with "en" as
                // default.
                String languageToLoad = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE).getString("lang", "en");
                headers.put("Accept-Language", languageToLoad);

                return headers;
            }

        };
        jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
        // Queued only while started and a queue exists; otherwise nothing is sent, and the
        // caller's wait loop ends only through its own started check.
        if (started&requestQueue != null) {
            requestQueue.add(jsObjRequest);
            validationRequestStartTime = System.currentTimeMillis();
        }
    }


    /**
     * Must run before any request: creates the queue and loads token, status, user id, staff id
     * and user type from the "l" preferences, then sets the shared handler and context.
     */
    public void volleyInit(Context context, Handler handler)
    {

        requestQueue = Volley.newRequestQueue(context);
        tokenPref = context.getSharedPreferences("l", Context.MODE_PRIVATE);
        token = tokenPref.getString("token", "");
        _status = tokenPref.getString("_status", "");

        user_id = tokenPref.getString("user_id", "");
        staff_id = tokenPref.getInt("staff_id", 0);
        user_type = tokenPref.getInt("user_type", 0);

        apphandler = handler;
        appcontext = context;
    }

    /**
     * arg is the measurement id; 0 fetches the newest succeeded measurement.
     */
    public void currentTest(int arg)
    {
        try
        {
            getSomething(SMTHNG_TEST, arg, "");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Queues the unfiltered archive; the listener sends the summary as 2310.
     */
    public void testArchive()
    {
        try
        {
            getSomething(SMTHNG_TEST_ARCHIVE, 0, "");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Queues the full balance history; each item becomes a text block in message 2310.
     */
    public void billingHistory()
    {
        try
        {
            getSomething(SMTHNG_BALANCE_HISTORY, 0, "");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns the string under key in the JSON text, or null when the text is not a JSON object or
     * lacks the key: '{"message":"bad"}' with "message" gives "bad".
     */
    public String trimMessage(String json, String key)
    {
        String trimmedString = null;

        try
        {
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    /**
     * Turns Wi-Fi off and records in KolibriApp.wifiWasEnabled that it had been on; does the same
     * for mobile data. Any exception from the telephony calls is logged and ignored.
     */
    public void stopInternet(Context context)
    {
        WifiManager wifiManager;

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled())
        {
            wifiManager.setWifiEnabled(false);
            KolibriApp.wifiWasEnabled = true;
        }
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // isDataEnabled and setDataEnabled need telephony permissions; a SecurityException
            // lands in the catch below and leaves the flag unchanged.
            if (telephonyManager.isDataEnabled())
            {
                telephonyManager.setDataEnabled(false);
                KolibriApp.mobileDataWasEnabled = true;
            }

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error getting mobile data state", e);
        }
    }

    /**
     * Turns Wi-Fi on only when it is off. On Android 10 and later apps cannot switch it directly,
     * so the handler gets 24 instead.
     */
    public static void startInternet(Context context, Handler handler)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                handler.sendEmptyMessage(24);
            }
            else
            {
                /*
                 * No problems, do it the old way.
                 */
                wifiManager.setWifiEnabled(true);
            }

        }
    }

    /**
     * Flips the radios using the remembered flags: Wi-Fi on is switched off and remembered; Wi-Fi
     * off with the flag set is switched back on and the flag cleared. Mobile data follows the same
     * pattern inside its try block.
     */
    public static void checkInternet(Context context, Handler handler)
    {
        WifiManager wifiManager;

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled())
        {
            KolibriApp.wifiWasEnabled = true;
            wifiManager.setWifiEnabled(false);
        }
        else
        {
            if (KolibriApp.wifiWasEnabled)
            {
                wifiManager.setWifiEnabled(true);
                KolibriApp.wifiWasEnabled = false;
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                {
                    if (KolibriApp.wifiWasEnabled)
                    {
                        handler.sendEmptyMessage(24);
                    }

                }
            }
        }
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Data on is switched off and remembered; data off with the flag set is switched on
            // and the flag cleared.
            if (telephonyManager.isDataEnabled())
            {
                KolibriApp.mobileDataWasEnabled = true;
                telephonyManager.setDataEnabled(false);
            }
            else
            {
                if (KolibriApp.mobileDataWasEnabled)
                {
                    telephonyManager.setDataEnabled(true);
                    KolibriApp.mobileDataWasEnabled = false;
                }

            }

        }
        catch (Exception e)
        {
            Log.e("ksrv", "Error getting mobile data state", e);
        }


    }

    /**
     * Keeps one result per patient in an encrypted serialized map: decrypts the existing file,
     * puts data under pat, replacing any earlier entry, deletes and rewrites the file, then
     * encrypts it. Without a file it writes a new map with one entry.
     */
    public static boolean saveLastResultData(String str, HashMap data, int pat, Context context)
    {

        LinkedHashMap<Integer, HashMap> map = new LinkedHashMap<Integer, HashMap>();

        ObjectOutputStream os = null;
        File path;

        path = new File(context.getFilesDir(), "");
        path.mkdirs();

        File file = new File(context.getFilesDir(), str);
        if (file.exists())
        {
            // The decrypted object is cast to a map keyed by patient id; results for other
            // patients stay as they were.
            map = (LinkedHashMap<Integer, HashMap>) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, context);
            if (map.containsKey(pat))
                map.put(pat, data);
            else map.put(pat, data);
            file.delete();

            try
            {
                os = new ObjectOutputStream(new FileOutputStream(file));
                os.writeObject(map);
                os.close();

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            KolibriApp.cryptoUtils.encryptFile(file, context);
            // Both paths return false, so the result carries no success information.
            return false;

        }
        else
        {
            map.put(pat, data);
            try
            {
                os = new ObjectOutputStream(new FileOutputStream(file));
                os.writeObject(map);
                os.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            KolibriApp.cryptoUtils.encryptFile(file, context);
            return false;
        }
    }


    /**
     * EventSource callbacks. Connect and error report 16641 with 1 and elapsed milliseconds, or 0
     * and 0. An "sse_measurement" event copies succeeded, id and num into shared fields and ends
     * the calculation wait; "sse_billing" is only parsed.
     */
    public final class SSEHandler implements EventSourceHandler
    {

        @Override
        public void onConnect()
        {
            // The elapsed time counts from the most recently queued request.
            message = Message.obtain(apphandler, 16641, 1, (int) (System.currentTimeMillis() - validationRequestStartTime));
            apphandler.sendMessage(message);
        }

        @Override
        public void onMessage(String event, MessageEvent message) throws Exception
        {
            JSONObject jsonObject = null;
            switch (event)
            {
                case "sse_billing":
                    try
                    {
                        jsonObject = new JSONObject(message.data);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (jsonObject != null)
                    {
                        jsonObject.toString();
                    }
                    break;

                case "sse_measurement":
                    try
                    {
                        jsonObject = new JSONObject(message.data);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (jsonObject != null)
                    {
                        jsonObject.toString();
                        try
                        {
                            // Each field is copied only when present; a missing key keeps the
                            // value from earlier parsing.
                            if (jsonObject.has("succeeded"))  succeeded = jsonObject.getBoolean("succeeded");
                            if (jsonObject.has("id"))  testId = jsonObject.getInt("id");
                            if (jsonObject.has("num"))  testNum = jsonObject.getInt("num");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Set even when the payload is not JSON, so any measurement event ends
                    // ServerThread's wait.
                    flagEndOfCalculation = true;
                    break;
            }
        }

        @Override
        public void onError(Throwable t)
        {
            // Errors only report 16641 with 0 and 0; the calculation wait continues and can fall
            // back to polling.
            message = Message.obtain(apphandler, 16641, 0, 0);
            apphandler.sendMessage(message);
            t.getMessage();
        }

        @Override
        public void onClosed(boolean willReconnect)
        {
        }

        @Override
        public void onComment(String comment) throws Exception
        {
        }
    }

}
