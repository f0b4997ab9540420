/*
 * Lets the user enter a new staff member's name, phone, email and gender, posts that record to the
 * server, then refreshes the locally stored staff list and account data before returning to the
 * staff list screen. Pressing the save button checks the email, asks the handler to show a wait
 * dialog, and starts a worker thread that calls addStaff, staff and user in that order. Each of
 * these queues a Volley request whose listeners set the volatile flag_response or flag_error, and
 * the worker polls those flags every 20 ms so that each request finishes before the next one
 * starts. mHandler runs on the main thread and turns numeric codes into toasts, dialog dismissal
 * or navigation. The staff and user replies are written to files in app storage and then passed to
 * KolibriApp.cryptoUtils.encryptFile.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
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

public class ActivityAddStaff extends AppCompatActivity {

	/**
	 * Volatile so the worker thread's polling loops see writes made by the Volley listeners, which
	 * run on the main thread. The worker clears both flags before each round. Only addStaff's
	 * error listener sets flag_error.
	 */
	public volatile boolean flag_response = false, flag_error = false;
	public FloatingActionButton saveFab;
	public EditText editTextName, emailEditText, phoneNumberEditText;
	public TextView emailTextView;
	public Spinner genderSpinner;
	public RequestQueue requestQueue;
	public Context mContext;
	/**
	 * The JSON object built from the form in addStaff; requestBody holds its string form, which
	 * getBody reads when Volley sends the request.
	 */
	public JSONObject tempObj;
	public AlertDialog dialog;
	public String requestBody;
	/**
	 * Assigned only inside addStaff. staff(), user(), patients() and every getHeaders override
	 * read it, so addStaff has to run first.
	 */
	public SharedPreferences sharedPreferences;
	/**
	 * Holds the "_id" of the item most recently parsed by patients() or staff(), and serves as the
	 * map key for that item.
	 */
	public int patId = 0;
	/**
	 * Codes handled on the main thread: 3 shows the wait dialog, 1 closes it and opens the staff
	 * list, 2 shows a generic error toast, and 44 shows the low-balance toast. The switch has no
	 * case for any other code.
	 */
	public Handler mHandler;

	/**
	 * Asks for confirmation before leaving. YES opens ActivityStaffList and finishes this activity
	 * so it is dropped from the back stack. NO only closes the prompt.
	 */
	@Override public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.back_pressed_promt)).setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(ActivityAddStaff.this, ActivityStaffList.class);
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addstaff);

		// The application context outlives this activity. The Volley listeners use it for file
		// paths and toasts.
		mContext = this.getApplicationContext();
		// This queue belongs to the activity and is stopped in onDestroy.
		this.requestQueue = Volley.newRequestQueue(this);
		// The handler is built on the main thread, so messages sent from the worker thread or from
		// the listeners do their UI work on the main thread.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				switch (message.what) {
					case 44:
						Toast.makeText(ActivityAddStaff.this, getString(R.string.balance_low_nofree_add_staff_toast), Toast.LENGTH_LONG).show();
						// The null check covers an error arriving when no wait dialog has been
						// stored yet.
						if (dialog != null) {
							dialog.dismiss();
						}
						break;
					case 3:
						// Kept in the field so that a later code 1, 2 or 44 can dismiss it.
						dialog = showWaitDialog(ActivityAddStaff.this);
						break;
					case 2:
						Toast.makeText(ActivityAddStaff.this, getString(R.string.error_toast), Toast.LENGTH_SHORT).show();
						if (dialog != null) {
							dialog.dismiss();
						}
						break;
					case 1:
						// Code 3 is queued before the worker thread starts and code 1 is queued
						// only at its end, so by this point the dialog field has already been set.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						Intent intent = new Intent(ActivityAddStaff.this, ActivityStaffList.class);
						startActivity(intent);
						finish();
						break;
				}
				return false;
			}
		});
		
		saveFab = findViewById(R.id.saveFab);
		editTextName = findViewById(R.id.editTextName);
		emailTextView = findViewById(R.id.emailTextView);
		emailEditText = findViewById(R.id.emailEditText);
		TextView genderTextView = findViewById(R.id.genderTextView);
		genderSpinner = findViewById(R.id.genderSpinner);
		phoneNumberEditText = findViewById(R.id.phoneNumberEditText);

		Toolbar toolbar = findViewById(R.id.toolbar1);
		toolbar.setTitle(R.string.toolbar_new_staff);
		setSupportActionBar(toolbar);
		// The up arrow is routed through onSupportNavigateUp, which shows the same confirmation as
		// the back button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		Spinner spinner = findViewById(R.id.genderSpinner);
		genderSpinner = spinner;
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.gender, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);
		// Index 2 is the default. addStaff maps only positions 0 and 1 to a "sex" value, so
		// leaving the default sends no "sex" key at all.
		genderSpinner.setSelection(2);

		saveFab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The wait dialog is requested only after validation passes.
				boolean validFlag = true;

				// The string returned by ActivityLogin.formatEmail is what gets validated here.
				// addStaff calls it again on the same field.
				String email = ActivityLogin.formatEmail(emailEditText.getText().toString());
				if (email.equals("") | !isValidEmail(email) | email.length() <= 5) {
					validFlag = false;
					emailTextView.setTextColor(Color.RED);
					emailEditText.setTextColor(Color.RED);
					Toast.makeText(ActivityAddStaff.this, getResources().getText(R.string.email_incorrect), Toast.LENGTH_SHORT).show();
				} else {
					// Restores normal colours after a previous attempt marked the field red.
					emailTextView.setTextColor(Color.BLACK);	
					emailEditText.setTextColor(Color.BLACK);
				}

				if (validFlag) {
					// Queued before the thread starts, so the wait dialog is handled ahead of any
					// result code.
					mHandler.sendEmptyMessage(3);
					Thread thread = new Thread(new Runnable() {
						@Override public void run() {
							// The fields persist across presses, so both flags are reset before
							// each save.
							flag_response = false;
							flag_error = false;
							try {
								addStaff();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Polls every 20 ms until the POST succeeds or fails. On failure the
							// error listener has already sent code 2 or 44, and the loop breaks.
							while (flag_response != true) {
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (flag_error == true) {
									break;
								}
							}
							// staff() and user() run only after the new staff member was created.
							if (!flag_error) {
								try {
									flag_response = false;
									staff();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Both listeners in staff() set flag_response, so this loop ends
								// on success and on failure alike and needs no flag_error check.
								while (flag_response != true) {
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// user() runs only after staff() has written staff.data. Both of
								// its listeners set flag_response as well.
								try {
									flag_response = false;
									user();
								} catch (IOException e) {
									e.printStackTrace();
								}
								while (flag_response != true) {
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// Code 1 closes the wait dialog and switches to the staff list
								// with the refreshed local files.
								mHandler.sendEmptyMessage(1);
							}
						}
					});
					thread.start();
				} else {
					// Shown in addition to the email toast raised above.
					Toast.makeText(mContext, mContext.getResources().getString(R.string.incorrect_input), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * A null input gives false. Otherwise the whole sequence must match Android's built-in
	 * EMAIL_ADDRESS pattern, because matches() requires a full match.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;
		else
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * POSTs the form as a new medical staff record with the stored bearer token. Success sets
	 * flag_response. Failure sets flag_error and sends a handler code. It is called on the worker
	 * thread, where it reads the form views.
	 */
	public void addStaff() throws IOException, JSONException {
		String url = KolibriApp.domain + "/api/medical_staff";
		JSONArray jsonArray = new JSONArray();
		tempObj = new JSONObject();
		tempObj.put("full_name", editTextName.getText().toString());
		tempObj.put("phone", phoneNumberEditText.getText().toString());
		tempObj.put("login_email", ActivityLogin.formatEmail(emailEditText.getText().toString()) );
		// Spinner position 0 sends "female" and position 1 sends "male". Any other position leaves
		// "sex" out of the body.
		if (genderSpinner.getSelectedItemPosition() == 0) {
			tempObj.put("sex", "female");
		} else if (genderSpinner.getSelectedItemPosition() == 1) {
			tempObj.put("sex", "male");
		}

		// The request is built with a null JSON body, so the bytes actually sent come from this
		// field through the getBody override.
		requestBody = tempObj.toString();	
		// The "l" preferences hold the token and account values. The header builders and user()
		// read them later through this field.
		sharedPreferences = getSharedPreferences("l", Context.MODE_PRIVATE);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null,
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				response.toString();
				flag_response = true;
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				flag_error = true;
				Log.e("VOLLEY", error.toString());
				// Status codes are examined only when the server replied with a body. Timeouts and
				// connection failures have no network response and go straight to code 2.
				if (error.networkResponse != null && error.networkResponse.data != null){
					// A 402 produces code 44, posted 100 ms later. Every other status, listed or
					// not, produces code 2, because the default label shares the 422 branch.
					switch (error.networkResponse.statusCode){
						case 402:
							mHandler.sendEmptyMessageDelayed(44, 100);
							break;
						case 422:
						default:
							String body;
							body = new String(error.networkResponse.data);
							mHandler.sendEmptyMessage(2);
							break;
						case 400:
							mHandler.sendEmptyMessage(2);
							break;
						case 406:
							mHandler.sendEmptyMessage(2);
							break;
						case 500:
							mHandler.sendEmptyMessage(2);
							break;
						case 502:
							mHandler.sendEmptyMessage(2);
							break;
					}
				} else {
					mHandler.sendEmptyMessage(2);
				}
			}
		}) {
			@Override
			public byte[] getBody() {
				try {
					// The body is sent as UTF-8 bytes. A null requestBody sends no body.
					return requestBody == null ? null : requestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
					return null;
				}
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// If no token is stored, the header becomes "Bearer " followed by an empty string.
				headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
				return headers;
			}
		};
		jsObjRequest.setShouldCache(false);
        // Uses the retry policy shared through KolibriApp, unlike staff(), which sets its own.
        jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
		requestQueue.add(jsObjRequest);
	}

    @Override
    public void onPause() {
      super.onPause();
      // Reports pause and resume to KolibriApp. Resume also calls PinCodeUtils.biometricAccess on
      // this activity every time it comes to the front.
      KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
      super.onResume();
      KolibriApp.activityResumed();
      PinCodeUtils.biometricAccess(this);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // Stops the dispatcher threads of the queue created in onCreate.
      requestQueue.stop();
    }

	/**
	 * Splits on "-" and parses the first three tokens as ints, so "12-3-7" gives {12, 3, 7}. Extra
	 * tokens are ignored. Fewer than three tokens throw NoSuchElementException, and a non-numeric
	 * token throws NumberFormatException.
	 */
	public int[] parseDate(String date) {
		int[] result = new int[3];
		StringTokenizer st = new StringTokenizer(date, "-");
		result[0] = Integer.parseInt(st.nextToken());
		result[1] = Integer.parseInt(st.nextToken());
		result[2] = Integer.parseInt(st.nextToken());
		return result;
	}

	/**
	 * GETs up to 1000 patients not marked _deleted, sorted by full_name. On success it writes them
	 * as a serialized map to patients.data, encrypts that file and sets flag_response.
	 */
	public void patients() throws IOException {
		String url = KolibriApp.domain + "/api/patient?where=_deleted==false&max_results=1000&sort=full_name";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				response.toString();
				// Each entry maps the patient's "_id" to a map whose "data" holds every field as a
				// string plus "lastsync", whose "sync" holds a Timestamp, and whose "history" is a
				// map.
				Map<Integer, Map> patients = new LinkedHashMap<>();
				Map<String, Object> patient = new LinkedHashMap<>();
				Map<String, String> data = new LinkedHashMap<>();
				Map<String, Object> sync = new LinkedHashMap<>();
				Map<String, Object> history = new LinkedHashMap<>();
				try {
					JSONArray jsonResponse = response.getJSONArray("_items");
					for (int i = 0; i < jsonResponse.length(); i++) {
						JSONObject obj = jsonResponse.getJSONObject(i);                   
						Iterator<?> keys = obj.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							// The "_id" value becomes the int map key. A repeated id overwrites
							// the earlier entry, while LinkedHashMap keeps the first insertion
							// position.
							if (key.equals("_id")) {
								patId = obj.getInt(key);
							}
							data.put(key, obj.getString(key));
						}
						data.put("lastsync", new Timestamp(new Date().getTime()).toString());
						patient.put("data", data);
						Timestamp ts = new Timestamp((new Date()).getTime());
						sync.put("lastsync", ts);
						patient.put("sync", sync);
						patient.put("history", history);
						patients.put(patId, patient);
						// Fresh maps are created for the next item so its fields do not mix with
						// this one's.
						data = new LinkedHashMap<>();
						patient = new LinkedHashMap<>();
					}
					// Ensures the app's files directory exists before the data file is created in
					// it.
					File patientsData = new File(mContext.getFilesDir(), "");
					patientsData.mkdir();
					File patientsFile = new File(mContext.getFilesDir(), "patients.data");
					if (patientsFile.exists()) {
						patientsFile.delete();
					}
					try {
						// Java serialization writes the whole LinkedHashMap, including the
						// Timestamp values.
						ObjectOutput out = new ObjectOutputStream(new FileOutputStream(patientsFile));
						out.writeObject(patients);
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Encryption runs on the file after its stream has been closed.
					KolibriApp.cryptoUtils.encryptFile(patientsFile, mContext);
					flag_response = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("VOLLEY", error.toString());
				if (error.networkResponse != null && error.networkResponse.data != null){
					// A 422 posts nothing. The listed statuses post code 2, and an error with no
					// network response also posts code 2.
					switch (error.networkResponse.statusCode){
						case 422:
							String body;
							body = new String(error.networkResponse.data);
							break;
						case 401:
							mHandler.sendEmptyMessage(2);
							break;
						case 400:
							mHandler.sendEmptyMessage(2);
							break;
						case 406:
							mHandler.sendEmptyMessage(2);
							break;
						case 500:
							mHandler.sendEmptyMessage(2);
							break;
						case 502:
							mHandler.sendEmptyMessage(2);
							break;
					}
				} else {
					mHandler.sendEmptyMessage(2);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
				return headers;
			}
		};
		jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
		requestQueue.add(jsObjRequest);
	}

	/**
	 * GETs every staff record not marked _deleted, limited to full_name, sex, login_email and
	 * phone; %22 is the URL-encoded double quote. It stores them as a map of "_id" to a map whose
	 * "data" holds the string fields, in the encrypted file staff.data.
	 */
	public void staff() throws IOException {
		String url = KolibriApp.domain + "/api/medical_staff?projection={%22full_name%22:1,%22sex%22:1,%22login_email%22:1,%22phone%22:1}&where=_deleted==false";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				response.toString();
				Map<Integer, Map> staff = new LinkedHashMap<>();
				Map<String, Object> staff_member = new LinkedHashMap<>();
				Map<String, String> data = new LinkedHashMap<>();
				try {
					JSONArray jsonResponse = response.getJSONArray("_items");
					for (int i = 0; i < jsonResponse.length(); i++) {
						JSONObject obj = jsonResponse.getJSONObject(i);                   
						Iterator<?> keys = obj.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							if (key.equals("_id")) {
								patId = obj.getInt(key);
							}
							data.put(key, obj.getString(key));
						}
						data.put("lastsync", new Timestamp(new Date().getTime()).toString());
						staff_member.put("data", data);
						staff.put(patId, staff_member);
						data = new LinkedHashMap<>();
						staff_member = new LinkedHashMap<>();
					}
					File patientsData = new File(mContext.getFilesDir(), "");
					patientsData.mkdir();
					File patientsFile = new File(mContext.getFilesDir(), "staff.data");
					if (patientsFile.exists()) {
						patientsFile.delete();
					}
					try {
						ObjectOutput out = new ObjectOutputStream(new FileOutputStream(patientsFile));
						out.writeObject(staff);
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					KolibriApp.cryptoUtils.encryptFile(patientsFile, mContext);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set even when JSON parsing failed, so the worker's second wait loop always ends
				// after a reply.
				flag_response = true;
			} 
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("VOLLEY", error.toString());
				// Setting flag_response here lets the worker go on to user() after a failure. A
				// 422 shows the low-balance toast through code 44, and the listed statuses show
				// code 2.
				flag_response = true;
				if (error.networkResponse != null && error.networkResponse.data != null) {
					switch (error.networkResponse.statusCode) {
						case 422:
							String body;
							body = new String(error.networkResponse.data);
							mHandler.sendEmptyMessage(44);
							break;
						case 400:
							mHandler.sendEmptyMessage(2);
							break;
						case 406:
							mHandler.sendEmptyMessage(2);
							break;
						case 500:
							mHandler.sendEmptyMessage(2);
							break;
						case 502:
							mHandler.sendEmptyMessage(2);
							break;
					}
				} else {
					mHandler.sendEmptyMessage(2);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
				return headers;
			}
		};
		jsObjRequest.setShouldCache(false);
		// A 2500 ms timeout with no retries, so a failure is reported after a single attempt.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
		requestQueue.add(jsObjRequest);
	}

	/**
	 * Refreshes the signed-in account. A user_type of 4 fetches the medical staff endpoint and
	 * uses the first item of "_items". Any other type fetches /api/user/<user_id>, but the reply
	 * is stored only when the type is 3.
	 */
	public void user() throws IOException {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		// Recreates the queue if it is missing. It relies on sharedPreferences having been set by
		// addStaff, which the edit() call above needs.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		int user_type = sharedPreferences.getInt("user_type", 0);
		String user_id = sharedPreferences.getString("user_id", "0");
		String url = "";
		if (user_type == 4) { // Medical Staff
			url = KolibriApp.domain + "/api/medical_staff/";
		} else {
			url = KolibriApp.domain + "/api/user/" + user_id;
		}
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				response.toString();
				// For type 3, reads the account fields, commits the listed ones to preferences,
				// then writes the raw reply text to user.data and encrypts it. A missing field
				// throws JSONException, which skips both the commit and the file write.
				if (user_type == 3) {
					try {
						String lastsync = new Timestamp(new Date().getTime()).toString();
						int id = response.getInt("_id");
						int self_patient = response.getInt("_self_patient");
						boolean activated = response.getBoolean("activated");
						boolean block = false;
						// getString returns the text "null" for a JSON null, and getBoolean would
						// throw on it, so in that case block stays false.
						if (!response.getString("block").equals("null")) {
							block = response.getBoolean("block");
						}
						String balance = response.getString("balance");
						int exist_patient = response.getInt("exist_patient");
						int failed_tests = response.getInt("failed_tests");
						int free_patients = response.getInt("free_patients");
						int free_patients_left = response.getInt("free_patients_left");
						int free_staff = response.getInt("free_staff");
						int free_staff_left = response.getInt("free_staff_left");
						int free_tests = response.getInt("free_tests");
						int free_tests_left = response.getInt("free_tests_left");
						String full_name = response.getString("full_name");
						String login_email = response.getString("login_email");
						int unviewed_measurements = response.getInt("unviewed_measurements");
						int exist_staff = response.getInt("exist_staff");
						int successful_test = response.getInt("successful_test");
						ed.putInt("free_staff", free_staff);
						ed.putInt("free_staff_left", free_staff_left);
						ed.putInt("user_type", user_type);
						ed.putBoolean("activated", activated);
						ed.putBoolean("block", block);
						ed.putString("balance", balance);	
						ed.putInt("exist_patient", exist_patient);
						ed.putInt("free_patients", free_patients);
						ed.putInt("free_patients_left", free_patients_left);
						ed.putInt("free_tests", free_tests);
						ed.putInt("free_tests_left", free_tests_left);
						ed.putString("full_name", full_name);	
						ed.putInt("successful_test", successful_test);
						ed.putInt("unviewed_measurements", unviewed_measurements);
						ed.putInt("exist_staff", exist_staff);
						// commit() writes the preferences synchronously, before the file is
						// replaced.
						ed.commit();
						File user_data = new File(mContext.getFilesDir(), "");
						user_data.mkdir();
						File user_file = new File(mContext.getFilesDir(), "user.data");
						if (user_file.exists()) {
							user_file.delete();
						}
						try {
							FileOutputStream fe = new FileOutputStream(user_file);
							OutputStreamWriter osw = new OutputStreamWriter(fe);
							osw.write(response.toString());
							osw.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						KolibriApp.cryptoUtils.encryptFile(user_file, mContext);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (user_type == 4) { // Medical Staff
					try {
						JSONArray jsonResponse = response.getJSONArray("_items");
						// The first element of "_items" is taken as the signed-in staff member. An
						// empty array throws JSONException, which is caught, and flag_response is
						// still set below.
						JSONObject obj = jsonResponse.getJSONObject(0);
						int id = obj.getInt("_id");
						int failed_tests = obj.getInt("failed_tests");
						int free_patients = obj.getInt("free_patients");
						int free_tests = obj.getInt("free_tests");
						int free_tests_left = obj.getInt("free_tests_left");
						String full_name = obj.getString("full_name");
						String login_email = obj.getString("login_email");
						String phone = obj.getString("phone");
						String test_units = obj.getString("test_units");
						String language = obj.getString("language");
						int exist_patient = obj.getInt("exist_patient");
						int successful_test = obj.getInt("successful_test");
						ed.putInt("staff_id", id);
						ed.putInt("free_patients", free_patients);
						ed.putInt("exist_patient", exist_patient);
						ed.putInt("user_type", user_type);
						ed.putInt("free_tests", free_tests);
						ed.putInt("failed_tests", failed_tests);
						ed.putInt("free_tests_left", free_tests_left);
						ed.putString("full_name", full_name);
						ed.putInt("successful_test", successful_test);
						ed.putString("language", language);
						ed.commit();
						File user_data = new File(mContext.getFilesDir(), "");
						user_data.mkdir();
						File user_file = new File(mContext.getFilesDir(), "user.data");
						if (user_file.exists()) {
							user_file.delete();
						}
						try {
							FileOutputStream fe = new FileOutputStream(user_file);
							OutputStreamWriter osw = new OutputStreamWriter(fe);
							osw.write(response.toString());
							osw.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						KolibriApp.cryptoUtils.encryptFile(user_file, mContext);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Set for every user_type and after any caught parse error, so the worker's last
				// wait loop ends.
				flag_response = true;
			} 
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("VOLLEY", error.toString());
				// flag_response is set first so the worker continues after a failure. The listed
				// statuses post code 34, and a failure with no network response posts nothing.
				flag_response = true;
				if (error.networkResponse != null && error.networkResponse.data != null) {
					switch (error.networkResponse.statusCode) {
						case 422:
							String body;
							body = new String(error.networkResponse.data);
							mHandler.sendEmptyMessage(34);
							break;
						case 400:
							mHandler.sendEmptyMessage(34);
							break;
						case 406:
							mHandler.sendEmptyMessage(34);
							break;
						case 500:
							mHandler.sendEmptyMessage(34);
							break;
						case 502:
							mHandler.sendEmptyMessage(34);
							break;
					}
				} 
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
				return headers;
			}
		};
		jsObjRequest.setShouldCache(false);
        jsObjRequest.setRetryPolicy(KolibriApp.retryPolicy);
		requestQueue.add(jsObjRequest);
	}

	/**
	 * Inflates dialog_wait into an AlertDialog, shows it and returns it so the caller can dismiss
	 * it later. Because it shows a dialog, it must run on the main thread, which mHandler
	 * guarantees for code 3.
	 */
	static public AlertDialog showWaitDialog(Context context) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		dialogBuilder.setView(inflater.inflate(R.layout.dialog_wait, null));
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();		
		return dialog;
	}
}
