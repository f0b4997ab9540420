/*
 * Lets the user change their login email, their password and the interface settings (currency,
 * language and test units), and shows the stored country in a disabled spinner. Each button starts
 * a worker thread that posts WAIT to mHandler to show a wait dialog, then calls patchUser or
 * patchSystem, which only queue a Volley PATCH and return. The Volley callbacks run on the main
 * thread and report back by setting flag_response or flag_error and by posting result codes to
 * mHandler, while the worker polls the flags every 20 ms. After the PATCH settles, success or not,
 * the worker clears the flags, calls user() or getSystemSettings() to reload the account or
 * settings into the "l" preferences, user.data and the fields, and waits on the flags again. The
 * If-Match headers come from ETags kept in those preferences, which successful PATCH responses and
 * the settings reload overwrite.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySystemSettingsUser extends AppCompatActivity {
/**
 * One queue per activity instance, made in onCreate; patchSystem, patchUser, user and
 * getSystemSettings all add their requests to it.
 */
public RequestQueue
        requestQueue;
	/**
	 * Body of the pending PATCH, set by patchSystem or patchUser and read again by their getBody
	 * overrides when Volley sends the request, so it must be assigned before the request is
	 * queued.
	 */
	public String requestBody;
	public EditText
			editTextEmail,
			editTextPassword,
			newPasswordEditText,
			currentPasswordEditText;
	public Button
			buttonChangePassword,
			buttonInterface,
			buttonChangeEmail;

	public TextView
			changeEmailTextView,
			changePasswordTextView;

	/**
	 * Id of the settings record, read from preferences at start and replaced by getSystemSettings;
	 * patchSystem appends it to its URL.
	 */
	public String
			system_setting_Id;
	public Spinner
			countrySpinner,languageSpinner,currencySpinner;
	/**
	 * Setting values mirrored from the "l" preferences; units instead follows the radio group and
	 * is what patchSystem sends as test_units.
	 */
	public String
			country,
			currency,
			test_units,
			language,
			units;
    public Context
            mContext;

	/**
	 * JSON built by patchSystem or patchUser for the current PATCH; each call replaces it before
	 * serialising it into requestBody.
	 */
	public JSONObject tempObj;
	public Context
			context;
	/**
	 * The "l" preferences file, which holds the token, ids, ETags and cached settings that the
	 * requests here read and write.
	 */
	public SharedPreferences
			sharedPreferences;

	/**
	 * Shared between the worker threads and the Volley callbacks on the main thread. Every worker
	 * resets both flags before each request. They are volatile, so the callbacks' writes become
	 * visible to the polling worker.
	 */
	public volatile boolean
			flag_response =
			false,
			flag_error =
			false;
	/**
	 * Wait dialog created on a WAIT message; each result case of mHandler dismisses it when it is
	 * set.
	 */
	public AlertDialog
			dialog;

	public Handler
			mHandler;
	/**
	 * Message and patch codes. WAIT, INTERFACE_CHANGE, ERROR, WRONG_PASSWORD and
	 * AUTORIZATION_ERROR go straight to mHandler as msg.what; PENDING_EMAIL and PASS_CHANGE pick
	 * the patchUser body and are shifted by 233 before posting, so 234 becomes 1 and 235 becomes
	 * 2, the handler's two success cases.
	 */
	protected static final int
			WAIT =
			4,
			PENDING_EMAIL =
			234,
			PASS_CHANGE =
			235,
			INTERFACE_CHANGE =
			3,
			ERROR =
			34,
			WRONG_PASSWORD =
            36,
	AUTORIZATION_ERROR =
			35;

	public 	JSONObject
			user_data;
	public String
			user_id = "";
    /**
     * Read from the "l" preferences in onCreate; user() picks its URL and parsing branch by it,
     * with 4 and 3 handled apart and every other value, 0 included, taking the default branch.
     */
    public int
			user_type = 0;
    public RadioGroup
		radio_switch_units;

	/**
	 * Reads ids and saved settings from the "l" preferences, loads the decrypted user.data JSON
	 * for the email field, wires the views, builds mHandler and attaches the three button
	 * listeners. mHandler must exist before any button is clicked, since every worker posts to it
	 * first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systemsettings);

		mContext = this.getApplicationContext();
		sharedPreferences =
				getSharedPreferences("l", Context.MODE_PRIVATE);

		Intent
				intent =
				getIntent();

		requestQueue = Volley.newRequestQueue(this);

		int
				pat_id =
				intent.getIntExtra("pat_id", 0);

		// With nothing stored, user_id becomes "0" and system_setting_Id empty, so patchSystem's
		// URL would then end at "/api/system_settings/".
		user_id =
				sharedPreferences.getString("user_id", "0");
        user_type =
				sharedPreferences.getInt("user_type", 0);
		system_setting_Id =
				sharedPreferences.getString("system_setting_Id", "");

		Toolbar
				mToolbar =
				findViewById(R.id.toolbar1);
		mToolbar.setTitle(R.string.SYSTEM_SETTINGS);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		changeEmailTextView =
				findViewById(R.id.changeEmailTextView);
		changePasswordTextView =
				findViewById(R.id.changePasswordTextView);
		editTextEmail =
				findViewById(R.id.editTextEmail);
		editTextPassword =
				findViewById(R.id.editTextPassword);

		newPasswordEditText =
				findViewById(R.id.newPasswordEditText);

		currentPasswordEditText =
				findViewById(R.id.currentPasswordEditText);
		buttonChangePassword =
				findViewById(R.id.buttonChangePassword);
		buttonChangeEmail =
				findViewById(R.id.buttonChangeEmail);
		buttonInterface =
				findViewById(R.id.buttonInterface);
        context =
				getApplicationContext();

		user_data =
				new JSONObject();

		File
				userFile =
				new File(mContext.getFilesDir(), "user.data");


		// If user.data exists it is decrypted and parsed into user_data; on a JSONException
		// user_data stays the empty object made above, and the login_email lookup further down
		// then throws and is caught, leaving the email field as the layout sets it.
		if (userFile.exists()) {
			String
					fileData;
			try {
				fileData =
						KolibriApp.cryptoUtils.decryptStringFromFileData(userFile, context);
				user_data =
						new JSONObject(fileData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The listener is registered before the saved units are applied below, so the startup
		// toggle of a radio button also fires it and fills units; if no button is ever checked,
		// units stays null.
		radio_switch_units =
				 findViewById(R.id.radio_switch_units);
		// remember the chosen units for the next settings patch
		radio_switch_units.setOnCheckedChangeListener((group, checkedId) -> {
			if (checkedId == R.id.togglemmol) {
				units = "mmol";
			} else if (checkedId == R.id.togglemg) {
				units = "mg";
			}
		});

		// Each field gets its own watcher holding that field, so the watcher can tell by view id
		// which input changed.
		editTextEmail.addTextChangedListener(new SystemSettingsTextWatcher(editTextEmail));
		editTextPassword.addTextChangedListener(new SystemSettingsTextWatcher(editTextPassword));
		newPasswordEditText.addTextChangedListener(new SystemSettingsTextWatcher(newPasswordEditText));
		currentPasswordEditText.addTextChangedListener(new SystemSettingsTextWatcher(currentPasswordEditText));


		// Created on the main thread in onCreate, so the Handler binds to the main Looper and
		// every message posted from worker threads or Volley callbacks runs here, where Toasts and
		// the dialog may be touched.
		mHandler =
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// Result cases share one pattern: show a toast, in some cases paint a
						// field red, then dismiss the wait dialog. For example a successful
						// password change arrives as 235 - 233 = 2.
						switch (msg.what) {
							case 1:
								Toast.makeText(context, getResources().getText(R.string.PENDING_EMAIL), Toast.LENGTH_LONG).show();
								if (dialog != null) {
									dialog.dismiss();
								}

								break;
							case 2:
								Toast.makeText(context, getResources().getText(R.string.PASS_CHANGE_SUCCESS),
										Toast.LENGTH_LONG).show();
								if (dialog != null) {
									dialog.dismiss();
								}

								break;
							case WRONG_PASSWORD:
								Toast.makeText(context, getString(R.string.WRONG_PASSWORD), Toast.LENGTH_SHORT).show();
								currentPasswordEditText.setTextColor(Color.RED);
								if (dialog != null) {
									dialog.dismiss();
								}
								break;
							case 3:
								Toast.makeText(context, getResources().getText(R.string.SUCCESS), Toast.LENGTH_SHORT).show();
								if (dialog != null) {
									dialog.dismiss();
								}

								break;


							// Each worker posts WAIT before its request is queued, so it is
							// handled ahead of that request's result messages and dialog is set by
							// the time they dismiss it.
							case 4:
								dialog =
										ActivityAddStaff.showWaitDialog(ActivitySystemSettingsUser.this);
								break;
							case ERROR:
								Toast.makeText(context, getString(R.string.error_toast), Toast.LENGTH_SHORT).show();
								if (dialog != null) {
									dialog.dismiss();
								}
								break;
							case AUTORIZATION_ERROR:
								Toast.makeText(context, getString(R.string.WRONG_PASSWORD), Toast.LENGTH_SHORT).show();
								editTextPassword.setTextColor(Color.RED);
								if (dialog != null) {
									dialog.dismiss();
								}
								break;
						}
						// Returning false lets Handler.handleMessage run as well; it is not
						// overridden here, so nothing more happens.
						return false;
					}
				});


		// "error" is the fallback for a key never stored; for test_units it matches none of the
		// three branches below, so no radio button is set and units stays null.
		country =
				sharedPreferences.getString("country", "error");
		currency =
				sharedPreferences.getString("currency", "error");
		language =
				sharedPreferences.getString("language", "error");
		test_units =
				sharedPreferences.getString("test_units", "error");



		try {
			editTextEmail.setText(user_data.getString("login_email"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty string clears the group, while "mmol" or "mg" toggle the matching button;
		// toggling an unchecked button checks it, which also sets units through the listener
		// above.
		if (test_units.equals("")){
			radio_switch_units.clearCheck();
		} else if (test_units.equals("mmol")){
			RadioButton
					togglemmol =
					findViewById(R.id.togglemmol);
			togglemmol.toggle();
		} else if (test_units.equals("mg")){
			RadioButton
					togglemg =
					findViewById(R.id.togglemg);
			togglemg.toggle();
		}

		countrySpinner =
				findViewById(R.id.countrySpinner);
		languageSpinner =
				findViewById(R.id.languageSpinner);
		currencySpinner =
				findViewById(R.id.currencySpinner);
		countrySpinner.setEnabled(false);



		// The language spinner shows R.array.langs, but its selection is found here and later read
		// in patchSystem through R.array.entire_langs, so both arrays must list the same languages
		// at the same positions; if language equals entire_langs[2], the spinner shows langs[2].
		ArrayAdapter<CharSequence>
				languageAdapter =
				ArrayAdapter.createFromResource(this, R.array.langs, android.R.layout.simple_spinner_item);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(languageAdapter);


		ArrayAdapter<CharSequence>
				currencyAdapter =
				ArrayAdapter.createFromResource(this, R.array.currency, android.R.layout.simple_spinner_item);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(currencyAdapter);



		String[]
				currencies =
				getResources().getStringArray(R.array.currency);
		// indexOf returns -1 when the stored currency is not listed in R.array.currency.
		int currency_index=Arrays.asList(currencies).indexOf(currency);
		currencySpinner.setSelection(currency_index);

		String[]
				languages =
				getResources().getStringArray(R.array.entire_langs);
		int language_index=Arrays.asList(languages).indexOf(language);
		languageSpinner.setSelection(language_index);


		countrySpinner =
				findViewById(R.id.countrySpinner);
		// The country list is loaded once into the shared KolibriApp.countries from the encrypted
		// countries.data file; if that file is absent the list stays null and the lookup below
		// lands in the caught NullPointerException.
		if (KolibriApp.countries == null){
			File
					country =
					new File(context.getFilesDir(), "countries.data");
			if (country.exists()) {
				JSONArray
						countries = null;
				try {
					countries = new JSONArray((String)KolibriApp.cryptoUtils.decryptObjectFromFileData(country, context));
					KolibriApp.countries = countries;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The country spinner is disabled and only shows the stored country. That value is a
		// 1-based id, so "3" becomes list index 2. A missing or non-numeric value, or a null list,
		// is caught here as well as a JSONException. If any of these is caught,
		// cArray[0] stays empty.
		String[]
				cArray =
				new String[]{""};
		int
                index = 0;
			try {
				index = Integer.parseInt(sharedPreferences.getString("country", "")) - 1;
			cArray[0] =
					((JSONObject) KolibriApp.countries.get(index)).getString("name");
		} catch (JSONException | NumberFormatException | NullPointerException e) {
			e.printStackTrace();
		}


		// The adapter holds only cArray, so the disabled spinner shows exactly one entry, possibly
		// the empty string.
		ArrayAdapter
				dataAdapter =
				new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cArray);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(dataAdapter);

		// Validates on the main thread and starts the worker only if the formatted email is valid
		// and the password is non-empty and at least 5 characters; the thread object is built on
		// every click but started only then.
		buttonChangeEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Thread
						patchThread =
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Posting WAIT first shows the wait dialog before the request goes
								// out.
								mHandler.sendEmptyMessage(WAIT);

								try {
									// Both flags are cleared before patchUser queues the request,
									// so a value left by an earlier request cannot end this wait
									// early.
									flag_response = false;
									flag_error = false;
									patchUser(PENDING_EMAIL);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Sleeps in 20 ms steps until the success callback sets
								// flag_response or the error callback sets flag_error.
								while (!flag_response){
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (flag_error) {
										break;
									}
								}
										// The success toast is posted only when no error was seen;
										// failures are reported by the error listener instead.
										if (!flag_error) {
											mHandler.sendEmptyMessage(PENDING_EMAIL - 233);
										}
								// The account is reloaded through user() whether the patch
								// succeeded or failed, with both flags cleared again for the
								// second wait, whose outcome is not reported further.
								flag_error = false;
								try {
									flag_response = false;
									user();
								} catch (IOException e) {
									e.printStackTrace();
								}

								while (!flag_response){
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (flag_error) {
										break;
									}
								}

							}
						});

				// The formatted address is what gets validated here and what patchUser sends as
				// login_email.
				String
						localPart =
						ActivityLogin.formatEmail(editTextEmail.getText().toString());
				if (localPart.equals("")){
					;
				}
				boolean
						e =
						ActivityLogin.isValidEmail(localPart);
				if (!e) {
					changeEmailTextView.setTextColor(Color.RED);
					editTextEmail.setTextColor(Color.RED);
					Toast.makeText(ActivitySystemSettingsUser.this, getResources().getText(R.string.email_incorrect), Toast.LENGTH_SHORT).show();
				} else {
					changeEmailTextView.setTextColor(Color.BLACK);
					editTextEmail.setTextColor(Color.BLACK);
				}

				// p2 first takes p1's value and is reassigned below, so an empty password fails
				// both checks and shows two toasts, ALL_REQUIRED then PASSWORD.
				boolean
						p1,
						p2 =
						p1 = !editTextPassword.getText().toString().equals("");
				if (!p1) {
					changeEmailTextView.setTextColor(Color.RED);
					Toast.makeText(ActivitySystemSettingsUser.this, getResources().getText(R.string.ALL_REQUIRED), Toast.LENGTH_SHORT).show();
				} else {
					changeEmailTextView.setTextColor(Color.BLACK);
				}

				boolean
						p =
						p2 = editTextPassword.getText().toString().length() >= 5;
				if (!p2) {
					changeEmailTextView.setTextColor(Color.RED);
					Toast.makeText(ActivitySystemSettingsUser.this, getResources().getText(R.string.PASSWORD), Toast.LENGTH_SHORT).show();
				} else {
					changeEmailTextView.setTextColor(Color.BLACK);
				}


				// All three checks must hold for the worker to start; with the password "abcd", p1
				// is true but p2 is false, so nothing is sent.
				if (e&p1&p2) {
					patchThread.start();
				}
				}

		});

		// Same worker pattern as the email button but with PASS_CHANGE; a 401 here arrives as
		// WRONG_PASSWORD and paints the current-password field red.
		buttonChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Thread
						patchThread =
						new Thread(new Runnable() {
							@Override
							public void run() {
								mHandler.sendEmptyMessage(WAIT);
								try {
									flag_response = false;
									flag_error = false;
									patchUser(PASS_CHANGE);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								while (!flag_response){
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (flag_error) {
										break;
									}
								}
								if (!flag_error) {
									mHandler.sendEmptyMessage(PASS_CHANGE - 233);
								}
								flag_error = false;
								try {
									flag_response = false;
									user();
								} catch (IOException e) {
									e.printStackTrace();
								}

								while (!flag_response){
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (flag_error) {
										break;
									}
								}

									}
						});

				// Both the new and the current password need at least 5 characters; each failing
				// field turns red and gets its own toast, and the worker starts only when both
				// pass.
				boolean
						p1,
						p2 =
						p1 = newPasswordEditText.getText().toString().length() >= 5;
				if (!p1) {
					newPasswordEditText.setTextColor(Color.RED);
					changePasswordTextView.setTextColor(Color.RED);
					Toast.makeText(ActivitySystemSettingsUser.this, getResources().getText(R.string.PASSWORD), Toast.LENGTH_LONG).show();
				} else {
					changePasswordTextView.setTextColor(Color.BLACK);
					newPasswordEditText.setTextColor(Color.BLACK);
				}
				p2 = currentPasswordEditText.getText().toString().length() >= 5;
				if (!p2) {
					currentPasswordEditText.setTextColor(Color.RED);
					changePasswordTextView.setTextColor(Color.RED);
					Toast.makeText(ActivitySystemSettingsUser.this, getResources().getText(R.string.PASSWORD), Toast.LENGTH_LONG).show();
				} else {
					changePasswordTextView.setTextColor(Color.BLACK);
					currentPasswordEditText.setTextColor(Color.BLACK);
				}


				if (p1&p2) {
					patchThread.start();
				}

			}
		});

		// No validation here: the worker sends the spinner and units choices through patchSystem,
		// posts INTERFACE_CHANGE (3) on success, then reloads the settings with getSystemSettings
		// so the new ETag and values reach the preferences.
		buttonInterface.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Thread
						patchThread =
						new Thread(new Runnable() {
							@Override
							public void run() {
								mHandler.sendEmptyMessage(WAIT);
								try {
									flag_response = false;
									flag_error = false;
									patchSystem();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								while (!flag_response){
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (flag_error) {
										break;
									}
								}
								if (!flag_error) {
									mHandler.sendEmptyMessage(INTERFACE_CHANGE);
								}
								flag_error = false;
								try {
									flag_response = false;
									getSystemSettings();
								} catch (IOException e) {
									e.printStackTrace();
								}

								while (!flag_response){
									try {
										Thread.sleep(20);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (flag_error) {
										break;
									}
								}
							}
						});

				patchThread.start();

			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	/**
	 * Queues a PATCH to the settings record named by system_setting_Id and returns at once; the
	 * outcome arrives only through flag_response, flag_error and mHandler. Spinner positions index
	 * the same arrays used to set them in onCreate, so currency position 1 sends currency[1].
	 */
	public void patchSystem() throws IOException, JSONException {
		String
				urls =
				KolibriApp.domain + "/api/system_settings/" +
						system_setting_Id;
		tempObj = null;
		tempObj = new JSONObject();
		String[] cArray = getResources().getStringArray(R.array.currency);
		tempObj.put("currency", (cArray[currencySpinner.getSelectedItemPosition()]));
		String[] lArray = getResources().getStringArray(R.array.entire_langs);
		tempObj.put("language", (lArray[languageSpinner.getSelectedItemPosition()]));

		// A null units makes JSONObject.put remove the key, so test_units is then left out of the
		// body.
		tempObj.put("test_units", units);

		// Serialised now and held in the field because the request is built with a null JSON body
		// and getBody supplies these bytes instead.
		requestBody = tempObj.toString();

		JsonObjectRequest
				jsonObjReq =
				new JsonObjectRequest(Request.Method.PATCH, urls, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						response.toString();
						try {
							// The response's _etag becomes the If-Match value for the next
							// settings PATCH; if the key is missing, the JSONException is logged,
							// the old tag stays, and flag_response is still set below.
							sharedPreferences.edit().putString("_etag_system_setting_Id", (String) response.get("_etag")).commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						flag_response = true;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						flag_error = true;
						Log.e("VOLLEY", error.toString());
						NetworkResponse response = error.networkResponse;

						// Status codes not listed below post no handler message, so the wait
						// dialog stays open. Errors that have no response body post ERROR.
						// flag_error is still set above, so the worker stops waiting.
						if (response != null && response.data != null) {
							String errorString;
							try {
								errorString = new String(response.data, "UTF-8");
								Log.e("VOLLEY", errorString);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							int statusCode = response.statusCode;
							switch (statusCode) {
								case 400:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 401:
									mHandler.sendEmptyMessage(AUTORIZATION_ERROR);
									break;
								case 406:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 422:
									String
											data =
											new String(response.data);
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 500:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 502:
									mHandler.sendEmptyMessage(ERROR);
									break;
							}
						} else {
							mHandler.sendEmptyMessage(ERROR);
						}
					}
				}) {
					// Volley calls this when sending; JsonRequest already reports a JSON content
					// type, so only the UTF-8 bytes of requestBody are supplied here.
					@Override
					public byte[] getBody() {
						try {
							return requestBody == null ? null : requestBody.getBytes("utf-8");
						} catch (UnsupportedEncodingException uee) {
							VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
							return null;
						}
					}
					// Built at send time, so the token and ETag are read from preferences as they
					// are then; an empty stored ETag gives an empty If-Match header.
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String>
								params =
								new HashMap<>();
						params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
						params.put("If-Match", sharedPreferences.getString("_etag_system_setting_Id", ""));

						return params;
					}
				};
		// Caching is off so each call reaches the server, and the shared KolibriApp.retryPolicy
		// sets Volley's timeout and retry behaviour.
		jsonObjReq.setShouldCache(false);
		jsonObjReq.setRetryPolicy(KolibriApp.retryPolicy);
		this.requestQueue.add(jsonObjReq);

	}


	/**
	 * Queues a PATCH to /api/user/{user_id} whose body depends on patchType: the formatted new
	 * email plus the password for PENDING_EMAIL, or the new password under _pass_hash plus the
	 * current one for PASS_CHANGE. Any other patchType sends an empty object. Like patchSystem it
	 * returns before the server answers.
	 */
	public void patchUser(int patchType) throws IOException, JSONException {
		String
				urls =
				KolibriApp.domain + "/api/user/" +
						user_id;
		tempObj =
				null;
		tempObj =
				new JSONObject();
		switch (patchType) {
			case PENDING_EMAIL:
				tempObj.put("login_email", ActivityLogin.formatEmail(editTextEmail.getText().toString()));
				tempObj.put("password", editTextPassword.getText().toString());


				break;
			case PASS_CHANGE:
				tempObj.put("_pass_hash", newPasswordEditText.getText().toString());
				tempObj.put("password", currentPasswordEditText.getText().toString());

				break;
		}
		requestBody =
				tempObj.toString();
		JsonObjectRequest
				jsonObjReq =
				new JsonObjectRequest(Request.Method.PATCH, urls, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						response.toString();
						try {
							// Stores the returned _etag for the If-Match header of the next user
							// PATCH.
							sharedPreferences.edit().putString("_etag", (String) response.get("_etag")).commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						flag_response = true;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						flag_error = true;
						Log.e("VOLLEY", error.toString());
						NetworkResponse response = error.networkResponse;
						// As in patchSystem, an error with no response body still posts ERROR, so
						// the dialog closes.
						if (response != null && response.data != null) {
							String
									errorString =
									null;
							try {
								errorString = new String(response.data, "UTF-8");
								Log.e("VOLLEY", errorString);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							int statusCode = response.statusCode;
							switch (statusCode) {
								case 400:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 401:
									// A 401 is split by patchType so the right field turns red:
									// PASS_CHANGE maps to WRONG_PASSWORD (36), which marks
									// currentPasswordEditText, while the email change and any
									// other type map to AUTORIZATION_ERROR (35), which marks
									// editTextPassword.
									switch (patchType) {
										case PENDING_EMAIL:
											mHandler.sendEmptyMessage(AUTORIZATION_ERROR);
											break;
										case PASS_CHANGE:
											mHandler.sendEmptyMessage(WRONG_PASSWORD);
											break;
										default:
											mHandler.sendEmptyMessage(AUTORIZATION_ERROR);
											break;
									}

									break;
								case 406:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 422:
									String
											data =
											new String(response.data);

									mHandler.sendEmptyMessage(ERROR);
									break;
								case 500:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 502:
									mHandler.sendEmptyMessage(ERROR);
									break;
							}
						} else {
							mHandler.sendEmptyMessage(ERROR);
						}
					}
				}) {
					@Override
					public byte[] getBody() {
						try {
							return requestBody == null ? null : requestBody.getBytes("utf-8");
						} catch (UnsupportedEncodingException uee) {
							VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body using %s", "utf-8");
							return null;
						}
					}

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String>
								params =
								new HashMap<>();
						params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
						// This uses the "_etag" pref, not the system-settings tag that patchSystem
						// uses; a successful PATCH stores the response's new one.
						params.put("If-Match", sharedPreferences.getString("_etag", ""));
						return params;
					}

				};
		jsonObjReq.setShouldCache(false);
		jsonObjReq.setRetryPolicy(KolibriApp.retryPolicy);
		this.requestQueue.add(jsonObjReq);


	}

	/**
	 * Reloads the account after a PATCH and caches it in two places: selected fields in the "l"
	 * preferences and the raw response in user.data, which onCreate later decrypts; flag_response
	 * then releases the waiting worker. Type 4 fetches the medical-staff collection, every other
	 * type fetches /api/user/{user_id}.
	 */
	public void user() throws IOException {

		String
				url =
				"";

		switch (user_type) {
			case 4:
				url = KolibriApp.domain + "/api/medical_staff/";
				break;
			default:
				url = KolibriApp.domain + "/api/user/" + user_id;
				break;
		}

		// A second handle on the same "l" preferences file as sharedPreferences; the editor is
		// final so the response listener can use it.
		SharedPreferences
				prefUserGET =
				getSharedPreferences("l", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefUserEdit = prefUserGET.edit();
		JsonObjectRequest
				jsonObjReq =
				new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						response.toString();

						switch(user_type){
							// Staff data comes from the first element of _items, but free_patients
							// and free_tests are read from the top level of the response. A
							// missing key throws JSONException, which skips the rest of this
							// branch, preferences and file included, since every read comes before
							// the first put.
							case 4: try {
								JSONObject
										object =
										response.getJSONArray("_items").getJSONObject(0);

								// org.json's NULL equals null, so a JSON null in free_patients or
								// free_tests becomes 0 instead of making getInt throw.
								int
										medical_staff_id =
										object.getInt("_id"),
										failed_tests =
										object.getInt("failed_tests"),
										free_patients_staff =
										(!(response.get("free_patients")).equals(null)) ? response.getInt("free_patients") : 0,
										free_tests =
										(!(response.get("free_tests")).equals(null)) ? response.getInt("free_tests") : 0,
										bonus_measurement =
										object.getInt("bonus_measurement"),
										bonus_patient =
										object.getInt("bonus_patient");

								int
										free_tests_left =
										object.getInt("free_tests_left");
								String
										full_name =
										object.getString("full_name");

								String
										login_email_staff =
										object.getString("login_email");
								// getString turns a JSON null into the text "null", which this
								// check maps to a Java null.
								String
										sex_staff =
										(!object.getString("sex").equals("null")) ? object.getString("sex") : null;
								String
										phone =
										object.getString("phone");


								String
										test_units =
										object.getString("test_units");
								String
										language =
										object.getString("language");

								int
										exist_patient =
										object.getInt("exist_patient");
								int
										successful_test =
										object.getInt("successful_test");

								prefUserEdit.putInt("staff_id", medical_staff_id);
								prefUserEdit.putInt("free_patients", free_patients_staff);


								prefUserEdit.putInt("exist_patient", exist_patient);
								prefUserEdit.putInt("user_type", user_type);
								prefUserEdit.putInt("free_tests", free_tests);
								prefUserEdit.putInt("failed_tests", failed_tests);
								prefUserEdit.putInt("free_tests_left", free_tests_left);
								prefUserEdit.putString("full_name", full_name);
								prefUserEdit.putInt("successful_test", successful_test);
								prefUserEdit.putString("language", language);
								prefUserEdit.putInt("bonus_patient", bonus_patient);
								prefUserEdit.putInt("bonus_measurement", bonus_measurement);



								prefUserEdit.commit();


								// new File(filesDir, "") names the files directory itself, so
								// mkdir only creates it when it is missing.
								File
										null_file =
										new File(context.getFilesDir(), "");
								null_file.mkdir();
								File
										file =
										new File(context.getFilesDir(), "user.data");
								// The old user.data is deleted and rewritten with the raw response
								// JSON, then handed to cryptoUtils.encryptFile; onCreate reads the
								// same file back through decryptStringFromFileData.
								if (file.exists()) {
									file.delete();
								}
								try {
									FileOutputStream
											fileOutputStream =
											new FileOutputStream(file);
									OutputStreamWriter
											outputStreamWriter =
											new OutputStreamWriter(fileOutputStream);
									outputStreamWriter.write(response.toString());
									outputStreamWriter.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								KolibriApp.cryptoUtils.encryptFile(file, context);



							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
							// Type 3 reads everything from the top level of the user object,
							// including staff counters and bonus_staff that the default branch
							// does not store.
							case 3: try {
								String
										dataCreated =
										new Timestamp(new Date().getTime()).toString();

								int
										selfPatient =
										response.getInt("_id"),
										toPatient =
										response.getInt("_self_patient");

								boolean
										activated =
										response.getBoolean("activated");
								// block uses the same JSON-null test as the counters, so a null
								// block is stored as false.
								boolean
										blocked =
										(!response.get("block").equals(null)) ? response.getBoolean("block") : false;
								String
										balance =
										response.getString("balance");

								int
										existPatienter =
										response.getInt("exist_patient"),
										failed_tests =
										response.getInt("failed_tests"),
										free_patients =
										(!response.get("free_patients").equals(null)) ? response.getInt("free_patients") : 0,
										free_patients_left =
										response.getInt("free_patients_left"),
										free_staff =
										(!response.get("free_staff").equals(null)) ? response.getInt("free_staff") : 0,
										free_staff_left =
										response.getInt("free_staff_left"),
										free_tests =
										(!response.get("free_tests").equals(null)) ? response.getInt("free_tests") : 0,
										free_tests_left =
										response.getInt("free_tests_left");

								String
										fullName =
										response.getString("full_name");
								String
										loginEmail =
										response.getString("login_email");
                                int
										unviewedMeasurements =
										response.getInt("unviewed_measurements"),
										existStaff =
										response.getInt("exist_staff");
								String
										sex =
										(!response.getString("sex").equals("null")) ? response.getString("sex") : null;
								int
										bonus_measurement =
										response.getInt("bonus_measurement"),
										bonus_patient =
										response.getInt("bonus_patient"),
										bonus_staff =
										response.getInt("bonus_staff");
								int
										successful_test =
										response.getInt("successful_test");

								prefUserEdit.putInt("user_type", user_type);
								prefUserEdit.putBoolean("activated", activated);
								prefUserEdit.putBoolean("block", blocked);
								prefUserEdit.putString("balance", balance);
								prefUserEdit.putInt("exist_patient", existPatienter);
								prefUserEdit.putInt("free_patients", free_patients);
								prefUserEdit.putInt("free_patients_left", free_patients_left);
								prefUserEdit.putInt("free_tests", free_tests);
								prefUserEdit.putInt("free_tests_left", free_tests_left);
								prefUserEdit.putString("full_name", fullName);
								prefUserEdit.putInt("successful_test", successful_test);
                                prefUserEdit.putInt("free_staff", free_staff);
                                prefUserEdit.putInt("free_staff_left", free_staff_left);
                                prefUserEdit.putInt("unviewed_measurements", unviewedMeasurements);
								prefUserEdit.putInt("exist_staff", existStaff);
								prefUserEdit.putInt("bonus_patient", bonus_patient);
								prefUserEdit.putInt("bonus_measurement", bonus_measurement);
								prefUserEdit.putInt("bonus_staff", bonus_staff);


								prefUserEdit.commit();

								File
										null_file =
										new File(context.getFilesDir(), "");
								null_file.mkdir();
								File
										file =
										new File(context.getFilesDir(), "user.data");
								if (file.exists()) {
									file.delete();
								}
								try {
									FileOutputStream
											fileOutputStream =
											new FileOutputStream(file);
									OutputStreamWriter
											outputStreamWriter =
											new OutputStreamWriter(fileOutputStream);
									outputStreamWriter.write(response.toString());
									outputStreamWriter.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								KolibriApp.cryptoUtils.encryptFile(file, context);

							} catch (JSONException e) {
								e.printStackTrace();
							}
                            break;
						// The default branch follows type 3 without the staff fields; block is
						// compared as text here, so a JSON null, read as "null", gives false.
						default: try {
							String
									data_create =
									new Timestamp(new Date().getTime()).toString();

							int
									user_id =
									response.getInt("_id"),
									user_self_patient =
									response.getInt("_self_patient");

							boolean
									activated =
									response.getBoolean("activated");
							boolean
									block =
									(!response.getString("block").equals("null")) ? response.getBoolean("block") : false;
							String
									account =
									response.getString("balance");

							int
									exist_patient =
									response.getInt("exist_patient"),
									failed_tests =
									response.getInt("failed_tests"),
									free_patients =
									(!(response.get("free_patients")).equals(null)) ? response.getInt("free_patients") : 0,
									free_patients_left =
									response.getInt("free_patients_left"),
									free_tests =
									(!(response.get("free_tests")).equals(null)) ? response.getInt("free_tests") : 0,
									free_tests_left =
									response.getInt("free_tests_left"),
									bonus_measurement =
									response.getInt("bonus_measurement");


							String
									full_name =
									response.getString("full_name");
							String
									login_email =
									response.getString("login_email");
							String
									sex =
									(!response.getString("sex").equals("null")) ? response.getString("sex") : null;

							int
									successful_test =
									response.getInt("successful_test");

							prefUserEdit.putInt("failed_tests", failed_tests);
							prefUserEdit.putInt("user_type", user_type);
							prefUserEdit.putBoolean("activated", activated);
							prefUserEdit.putBoolean("block", block);
							prefUserEdit.putString("balance", account);
							prefUserEdit.putInt("exist_patient", exist_patient);
							prefUserEdit.putInt("free_patients", free_patients);
							prefUserEdit.putInt("free_patients_left", free_patients_left);
							prefUserEdit.putInt("free_tests", free_tests);
							prefUserEdit.putInt("free_tests_left", free_tests_left);
							prefUserEdit.putString("full_name", full_name);
							prefUserEdit.putInt("successful_test", successful_test);
							// The same full_name is stored a second time under pat_name, which
							// only this branch writes.
							prefUserEdit.putString("pat_name", full_name);
							prefUserEdit.putInt("bonus_measurement", bonus_measurement);


							prefUserEdit.commit();

							File
									null_file =
									new File(context.getFilesDir(), "");
							null_file.mkdir();
							File
									file =
									new File(context.getFilesDir(), "user.data");
							if (file.exists()) {
								file.delete();
							}
							try {
								FileOutputStream
										fileOutputStream =
										new FileOutputStream(file);
								OutputStreamWriter
										outputStreamWriter =
										new OutputStreamWriter(fileOutputStream);
								outputStreamWriter.write(response.toString());
								outputStreamWriter.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							KolibriApp.cryptoUtils.encryptFile(file, context);

						} catch (JSONException e) {
							e.printStackTrace();
						}
							break;
					}

					// Set after the switch, whose JSONExceptions are caught, so the worker stops
					// waiting once a response arrives even if parsing failed.
					flag_response = true;

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Unlike the PATCH listeners, this one posts nothing when the error has no
						// response body, and it sets flag_error only after posting.
						Log.e("VOLLEY", error.toString());
						NetworkResponse networkResponse = error.networkResponse;
						if (networkResponse != null && networkResponse.data != null) {
							switch (networkResponse.statusCode) {
								case 400:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 401:
									mHandler.sendEmptyMessage(AUTORIZATION_ERROR);
									break;
								case 406:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 422:
									new String(networkResponse.data);

									mHandler.sendEmptyMessage(ERROR);
									break;
								case 500:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 502:
									mHandler.sendEmptyMessage(ERROR);
									break;
							}
						}
						flag_error = true;

					}
				}) {
					// The GET sends only the bearer token, with no If-Match header.
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String>
								params =
								new HashMap<>();
						params.put("Authorization", "Bearer " + prefUserGET.getString("token", ""));
						return params;
					}
				};
		jsonObjReq.setShouldCache(false);
		jsonObjReq.setRetryPolicy(KolibriApp.retryPolicy);
		this.requestQueue.add(jsonObjReq);
	}


	/**
	 * Fetches the settings collection and takes the first entry of _items as this user's settings,
	 * updating the fields and the "l" preferences together. Its _etag replaces
	 * _etag_system_setting_Id, so the next patchSystem sends the server's current tag, and its
	 * "id" becomes system_setting_Id for that patch's URL.
	 */
	public void getSystemSettings() throws IOException {


		String
				urls =
				KolibriApp.domain + "/api/system_settings/";
		JsonObjectRequest
				jsonObjReq =
				new JsonObjectRequest(Request.Method.GET, urls, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						final JSONObject
								jSet =
								response;
						jSet.toString();

						try {
							JSONArray
									json1 =
									jSet.getJSONArray("_items");
						// An empty _items array throws JSONException here, which is caught below
						// with nothing stored.
						JSONObject
								obj =
								json1.getJSONObject(0);

							system_setting_Id =  obj.getString("id");
							country = obj.getString("country");
							currency = obj.getString("currency");
							language = obj.getString("language");
							test_units = obj.getString("test_units");


							SharedPreferences.Editor editor = sharedPreferences.edit();

							String prevETag = obj.getString("_etag");
							editor.putString("_etag_system_setting_Id", prevETag);
							editor.putString("country", country);
							editor.putString("system_setting_Id",system_setting_Id);
							editor.putString("currency", currency);
							editor.putString("language", language);
							editor.putString("test_units", test_units);
							editor.commit();

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Set after the catch, so a malformed body still ends the worker's wait,
						// with the preferences left as they were.
						flag_response = true;
						}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("VOLLEY", error.toString());
						NetworkResponse networkResponse = error.networkResponse;
						if (networkResponse != null && networkResponse.data != null) {
							int statusCode = networkResponse.statusCode;

							switch (statusCode) {
								case 400:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 401:
									mHandler.sendEmptyMessage(AUTORIZATION_ERROR);
									break;
								case 406:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 422:
									String
											data =
											new String(networkResponse.data);
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 500:
									mHandler.sendEmptyMessage(ERROR);
									break;
								case 502:
									mHandler.sendEmptyMessage(ERROR);
									break;
							}
						}
						// As in user(), an error without a response body posts no message and only
						// flag_error ends the wait.
						flag_error = true;

					}
				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String>
								params =
								new HashMap<>();
						params.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
						return params;
					}
				};
		jsonObjReq.setShouldCache(false);
		jsonObjReq.setRetryPolicy(KolibriApp.retryPolicy);
		this.requestQueue.add(jsonObjReq);


	}

	/**
	 * Reports the pause to KolibriApp; onResume makes the matching activityResumed call.
	 */
	@Override
	public void onPause() {
		super.onPause();
		KolibriApp.activityPaused();
	}

	/**
	 * Also calls PinCodeUtils.biometricAccess with this activity each time it returns to the
	 * foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		KolibriApp.activityResumed();
		PinCodeUtils.biometricAccess(this);
	}

	/**
	 * Finishes the activity after the default back handling; the toolbar's up arrow routes here
	 * too through onSupportNavigateUp.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();

		finish();
	}

	/**
	 * Returning true marks the up navigation as handled.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Text watcher attached to the four input fields in onCreate; it keeps the watched view so
	 * afterTextChanged can branch on its id, and the two other callbacks are left empty.
	 */
	public final class SystemSettingsTextWatcher implements TextWatcher {

		public View view;

		public SystemSettingsTextWatcher(View view) {
			this.view =
					view;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {

			String
					text =
					editable.toString();
			switch (view.getId()) {
			}
		}
	}


}
