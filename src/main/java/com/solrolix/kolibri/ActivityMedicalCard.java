/*
 * Shows one patient's medical card as an editable form, loads it from an encrypted local file, and
 * pushes edits to a REST server with Volley. onCreate looks up the patient map by pat_id in
 * remoteBase.data or patients.data and keeps its "data" map of string fields; every widget
 * listener writes back into that map, and the sync methods read from it. Saving validates the
 * form, then a background thread sends PATCH requests and polls the volatile flag_response and
 * flag_error fields until the Volley callbacks set them, then downloads the patient list again
 * into the local file. UI work from that thread and from the callbacks goes through mHandler by
 * message code, which shows the wait dialog, toasts errors and opens the next screen. A diseases
 * dialog searches an ICD-10 endpoint and adds or removes entries through syncDiseases, which keeps
 * the card's custom_diseases JSON text in step.
 */
package com.solrolix.kolibri;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.solrolix.kolibri.Adapters.DiseasesAdapterRecycle;
import com.solrolix.kolibri.UI.PinCodeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields below are shared by onCreate, the anonymous listeners, the Volley callbacks
 * and the save thread; many are assigned in onCreate or in the diseases dialog and read later from
 * callbacks.
 */
public class ActivityMedicalCard extends AppCompatActivity {

	/**
	 * Key of the patient in the loaded map, taken from the "pat_id" extra with 0 when it is
	 * absent; it is also the id at the end of the patient PATCH URLs.
	 */
	public int pat_id = 0;
	/**
	 * Read from preferences with "0" as default; only syncName uses it, to build the user URL.
	 */
	public String user_id = "";
	/**
	 * Units are read in onCreate only to decide which radio button to check; after that the unit
	 * listeners write straight into data.
	 */
	public String weight_unit = "";
	public String height_unit = "";
	public SharedPreferences sharedPreferences;
	/**
	 * Holds whichever dialog was shown last, either the wait dialog from message 3 or the diseases
	 * dialog; the message handler cancels it on completion or error.
	 */
	public AlertDialog dialog;
	public EditText editTextName;
	public TextView dateofbirth;
	public TextView genderTextView;
	public TextView weightTextView;
	public EditText weighteditText;
	public TextView heightTextView;
	public EditText heightEditText;
	public Spinner raceSpinner;
	public Spinner bloodTypeSpinner;
	public Spinner rhfactorSpinner;
	public Spinner diabetesSpinner;
	public Switch smokingSwitch;
	public Switch drugsSwitch;
	public EditText notes;
	public Button editBirthdate;
	public Button editDiseases;
	public Context mContext;
	/**
	 * The field map of the loaded patient, with every value kept as text and a JSON null arriving
	 * as "null". It is the same map object held in the loaded patient entry, so widget listeners,
	 * text watchers and the date dialog change it in place, and syncPatient, syncDiseases and the
	 * _etag updates read and write it.
	 */
	public LinkedHashMap<String, String> data;
	public TextView notesDiseases;
	public EditText phoneNumberEditText;
	/**
	 * Birth date text in yyyy-MM-dd form, set by the date dialog's listeners as the user scrolls
	 * and copied into data only when Apply is pressed.
	 */
	public String date = "";
	public RadioGroup radioGroupWeight;
	public RadioGroup radioGroupHeight;
	public RadioGroup radioGroupGender;
	public FloatingActionButton saveFab;
	/**
	 * "patient_" for remote patients and "" otherwise; it is set before the remaining fields are
	 * read, since remote records name their keys with this prefix.
	 */
	public String prefix = "";
	public TextView displaying_results_tv;
	public RecyclerView search_results;
	public RecyclerView patient_diseases;
	public ProgressBar searchProgress;
	/**
	 * Volatile because the Volley callbacks set these on the main thread while the save thread
	 * polls them; the save thread clears flag_response before each request, and an error listener
	 * sets flag_error to end the wait.
	 */
	public volatile boolean flag_response = false;
	public volatile boolean flag_error = false;
	public RequestQueue requestQueue;
	public AlertDialog.Builder diseasesDialog;
	public AlertDialog.Builder wait;
	public EditText searchEditText;
	public Handler mHandler;
	public Button search;
	/**
	 * Code to description, kept sorted by code; each search response replaces the whole map, and
	 * message 51 hands the new map to the search adapter.
	 */
	public TreeMap<String,String> searchResult = new TreeMap<String,String>();
	public JSONObject tempObj;
	/**
	 * Shared body of the PATCH requests: syncPatient, syncName and syncDiseases each overwrite it,
	 * and each request's getBody reads this field, not a copy of it, when Volley sends the
	 * request.
	 */
	public String requestBody;
	public DiseasesAdapterRecycle diseasesAdapterRecycle;
	public DiseasesAdapterRecycle searchAdapterRecycle;
	/**
	 * Both come from intent extras and steer where the back dialog leads; empty_profile also shows
	 * a toast when the screen opens.
	 */
	public boolean emptycard = false;
	public boolean empty_profile = false;

	/**
	 * Taken from preferences; the value 2 hides the notes and disease views, loads a different
	 * diabetes list, adds the syncName request when saving, and can lock birth date and gender.
	 */
	public int user_type = 0;
	/**
	 * Any value other than "remote" takes the local-patient path everywhere a switch or equals
	 * tests it.
	 */
	public String patient_type = "";

	/**
	 * Disables each direct child of the group so its radio buttons no longer accept taps; the
	 * group itself stays enabled, and the method never enables anything.
	 */
	public final void enableDisbleRadioGroup(RadioGroup radioGroup){
		for(int i = 0; i < radioGroup.getChildCount(); i++){
			View v = radioGroup.getChildAt(i);
			v.setEnabled(false);
		}
	}

	/**
	 * Back asks for confirmation first; only Yes leaves the screen, and the target depends on
	 * patient_type, the stored user_type, emptycard and empty_profile.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder backPressedDialog = new AlertDialog.Builder(this);
		backPressedDialog.setMessage(R.string.back_pressed_promt);
		backPressedDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// user_type is read again from preferences here rather than from the field; both
				// come from the same "user_type" key with default 0.
				SharedPreferences prefs = getSharedPreferences("l", 0);;
				if(patient_type.equals("remote"))
				{
					Intent i = new Intent(ActivityMedicalCard.this, ActivityRemote.class);
					startActivity(i);
					finish();
				}
				else if(prefs.getInt("user_type", 0)!= 2)
				{
					// For any stored user_type other than 2: an empty card returns to the patient
					// list, an empty profile logs out, and otherwise the patient screen opens.
					if(emptycard) {
						Intent i = new Intent(ActivityMedicalCard.this, ActivityPatientList.class);
						startActivity(i);
					}
					else
					{
						if(empty_profile)
						{
							// commit writes the cleared token, user id and login values
							// synchronously, so the login screen started next no longer finds
							// them.
							SharedPreferences.Editor e = prefs.edit();
							e.putString("token", "");
							e.putString("user_id", "");
							e.putString("pwd", "");
							e.putString("lgn", "");
							e.commit();
							Intent i = new Intent(ActivityMedicalCard.this, ActivityLogin.class);
							startActivity(i);
						}
						else {
							Intent i = new Intent(ActivityMedicalCard.this, ActivityPatient.class);
							startActivity(i);
						}
					}
					finish();
				}
				else
				{
					// For user_type 2 both branches only close this screen.
					if(empty_profile) {
						finish();
					}
					else
					{
						finish();
					}
				}
			}
		});
		// No only dismisses the dialog and keeps the form as it is.
		backPressedDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		backPressedDialog.create().show();
	}

	/**
	 * Builds the birth date dialog around a DatePicker and a CalendarView from dialog_calendar;
	 * both write the chosen day into date and the birth label, and only Apply stores it in data.
	 */
	private void showBirthDateDialog() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(ActivityMedicalCard.this);
		final View mView = getLayoutInflater().inflate(R.layout.dialog_calendar, null);
		final Button apply = (Button) mView.findViewById(R.id.apply);
		DatePicker datePicker = (DatePicker) mView.findViewById(R.id.datePickerView);
		// Blocking descendant focus keeps the picker's inner fields from taking focus.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Calendar calendar = null;
		calendar = Calendar.getInstance();
		Date nd = new Date();
		calendar.setTime(nd);
		// The allowed range ends 18 years before today and starts 130 years before today, because
		// the second step subtracts 112 more years from the already shifted date.
		calendar.add(Calendar.YEAR, -18);
		long maxdate = calendar.getTime().getTime();
		calendar.add(Calendar.YEAR, -112);
		long mindate = calendar.getTime().getTime();
		datePicker.setMaxDate(maxdate);
		datePicker.setMinDate(mindate);
		// Back to today; only the branch that initialises the picker on the current calendar date
		// reads it.
		calendar.setTime(nd);
		date = data.get("birth_day");
		// The stored value is "null" when the server sent no birth date; then the picker's current
		// date becomes the start value, with the 0-based month raised by one and both parts
		// zero-padded, so month index 2 and day 5 give "-03-05".
		if (date.equals("null") || date.equals(""))
			date = datePicker.getYear() + "-" + (datePicker.getMonth() + 1 < 10 ? "0" : "")
					+ (datePicker.getMonth() + 1) + "-" + (datePicker.getDayOfMonth() < 10 ? "0" : "")
					+ datePicker.getDayOfMonth();
		if (!date.equals("")) {
			// parseDate gives {year, month, day} with a 1-based month, so init takes the month
			// minus one; a year of 0 leaves the picker without this listener.
			int[] adate = parseDate(date);
			if (adate[0] != 0) {
				datePicker.init(adate[0], adate[1] - 1, adate[2], new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Zero padding happens in two steps. For year Y, month index 2 and day 7:
						// first "Y-3-7", the month step gives "Y-03-7", and the day step cuts
						// after the last '-' and appends "07", giving "Y-03-07".
						date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						if (monthOfYear + 1 < 10)
							date = year + "-" + 0 + (monthOfYear + 1) + "-" + dayOfMonth;
						if (dayOfMonth < 10)
							date = date.substring(0, date.lastIndexOf("-") + 1) + 0 + dayOfMonth;
						dateofbirth.setText(getString(R.string.BIRTH) + " " + date);
					}
				});
			}
			// The calendar view formats its selection the same way, so both views write the one
			// date field and the view touched last decides its value.
			CalendarView calendarView = (CalendarView) mView.findViewById(R.id.calendarView);
			calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
				@SuppressLint("ResourceAsColor")
				@Override
				public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
					date = year + "-" + (month + 1) + "-" + dayOfMonth;
					if (month + 1 < 10)
						date = year + "-" + 0 + (month + 1) + "-" + dayOfMonth;
					if (dayOfMonth < 10)
						date = date.substring(0, date.lastIndexOf("-") + 1) + 0 + dayOfMonth;
					dateofbirth.setText(getString(R.string.BIRTH) + " " + date);
				}
			});
		} else {
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@SuppressLint("ResourceAsColor")
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
					if (monthOfYear + 1 < 10)
						date = year + "-" + 0 + (monthOfYear + 1) + "-" + dayOfMonth;
					if (dayOfMonth < 10)
						date = date.substring(0, date.lastIndexOf("-") + 1) + 0 + dayOfMonth;
					dateofbirth.setText(getString(R.string.BIRTH) + " " + date);
				}
			});
		}
		mBuilder.setView(mView);
		mBuilder.setNegativeButton(mContext.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		mBuilder.setPositiveButton(R.string.Apply, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Remote records use the prefixed key; local ones use birth_day, which syncPatient
				// sends.
				if (patient_type.equals("remote")) {
					data.put("patient_birth_day", date);
				} else {
					data.put("birth_day", date);
				}
				// The stored date is parsed back into a Calendar on that day, with the time of day
				// taken from now, and its distance from now is counted in whole days.
				int[] array = parseDate(date);
				int y = array[0];
				int m = array[1];
				int d = array[2];
				int m1 = m - 1;
				java.util.Calendar c = Calendar.getInstance();
				c.set(y, m1, d);
				long diff = Calendar.getInstance().getTime().getTime() - c.getTime().getTime();
				// Milliseconds become whole days at 86,400,000 ms per day; years = days / 365
				// ignores leap days, so 6,000 days gives 16 years and the "3" bucket.
				diff = diff / (3600 * 24 * 1000);
				long years = diff / 365;
				// Age bucket written into data: under 15 years gives "2", 15 to 17 gives "3", 18
				// and over gives "4". In onCreate a non-"null" age together with user_type 2 locks
				// birth date and gender.
				if (years < 15) {

					data.put("age", "2");
				} else if (years < 18) {
					data.put("age", "3");
				} else {
					data.put("age", "4");
				}
			}
		});
		// The layout's own apply button is hidden; the dialog's positive and negative buttons take
		// its place.
		apply.setVisibility(View.GONE);
		AlertDialog dialog = mBuilder.create();
		dialog.show();
		Toast.makeText(ActivityMedicalCard.this , R.string.min_age_toast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets up the form in a fixed order: read extras and preferences, find views, load the
	 * patient, attach listeners, fill widgets from data, then apply the read-only rules for
	 * user_type 2 and remote patients. Listeners are attached before the widgets are filled, so
	 * filling also writes each shown value back into data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_medicalcard);
		// The application context is kept for resources and files; dialogs and toasts tied to the
		// screen use the activity itself.
		mContext = this.getApplicationContext();
		sharedPreferences = getSharedPreferences("l", 0);;
		Intent i = getIntent();
		// One queue per screen, stopped in onDestroy.
		requestQueue = Volley.newRequestQueue(this);
		pat_id = i.getIntExtra("pat_id", 0);
		user_id = sharedPreferences.getString("user_id", "0");
		user_type = sharedPreferences.getInt("user_type", 0);
		// Appending the extra to "" turns a missing extra into the text "null", so later equals
		// and switch calls never receive a null reference.
		patient_type += i.getStringExtra("patient_type");
		emptycard = i.getBooleanExtra("emptycard", false);
		empty_profile = i.getBooleanExtra("empty_profile", false);
		if(empty_profile)
		{
			Toast.makeText(this, R.string.empty_profile_toast, Toast.LENGTH_LONG).show();
		}
		saveFab = findViewById(R.id.saveFab);
		editTextName = (EditText) findViewById(R.id.editTextName);
		dateofbirth =(TextView) findViewById(R.id.dateofbirth);
		genderTextView = (TextView) findViewById(R.id.genderTextView);
		weightTextView = (TextView) findViewById(R.id.weightTextView);
		weighteditText = (EditText) findViewById(R.id.weighteditText);
		heightTextView = (TextView) findViewById(R.id.heightTextView);
		heightEditText = (EditText) findViewById(R.id.heightEditText);
		TextView raceTextView = (TextView) findViewById(R.id.raceTextView);
		raceSpinner = (Spinner) findViewById(R.id.raceSpinner);
		TextView bloodTypeTextView = (TextView) findViewById(R.id.bloodTypeTextView);
		bloodTypeSpinner = (Spinner) findViewById(R.id.bloodTypeSpinner);
		TextView rhFactorTextView = (TextView) findViewById(R.id.rhfactorTextView);
		rhfactorSpinner = (Spinner) findViewById(R.id.rhfactorSpinner);
		TextView diabetesTextView = (TextView) findViewById(R.id.diabetesTextView);
		diabetesSpinner = (Spinner) findViewById(R.id.diabetesSpinner);
		notesDiseases = (TextView) findViewById(R.id.notesDiseases);
		smokingSwitch = (Switch) findViewById(R.id.smokingSwitch);
		drugsSwitch = (Switch) findViewById(R.id.drugsSwitch);
		notes = (EditText) findViewById(R.id.notes);
		editBirthdate = (Button) findViewById(R.id.editdateofbirth);
		editDiseases = (Button) findViewById(R.id.editDiseases);
		phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText);
		radioGroupWeight = (RadioGroup) findViewById(R.id.radio_switch_weight);
		radioGroupHeight = (RadioGroup) findViewById(R.id.radio_switch_height);
		radioGroupGender = (RadioGroup) findViewById(R.id.radio_switch_gender);

		raceTextView = (TextView) findViewById(R.id.raceTextView);
		raceSpinner = (Spinner) findViewById(R.id.raceSpinner);
		bloodTypeTextView = (TextView) findViewById(R.id.bloodTypeTextView);
		bloodTypeSpinner = (Spinner) findViewById(R.id.bloodTypeSpinner);
		rhFactorTextView = (TextView) findViewById(R.id.rhfactorTextView);
		rhfactorSpinner = (Spinner) findViewById(R.id.rhfactorSpinner);
		diabetesTextView = (TextView) findViewById(R.id.diabetesTextView);
		diabetesSpinner = (Spinner) findViewById(R.id.diabetesSpinner);
		smokingSwitch = (Switch) findViewById(R.id.smokingSwitch);
		drugsSwitch = (Switch) findViewById(R.id.drugsSwitch);
		// For user_type 2 the notes and disease views are hidden and the name and phone fields get
		// different hints.
		if(user_type==2)
		{
			TextView nd = (TextView) findViewById(R.id.tv_notes);

			TextView or = (TextView) findViewById(R.id.other_diseases);
			or.setVisibility(View.GONE);
			nd.setVisibility(View.GONE);
			notes.setVisibility(View.GONE);
			notesDiseases.setVisibility(View.GONE);
			editDiseases.setVisibility(View.GONE);
			phoneNumberEditText.setHint(R.string.PHONE);
			editTextName.setHint(R.string.NAME);
		}
		LinkedHashMap<String, Object> patient = new LinkedHashMap<String, Object>();
		switch(patient_type) {
			// Remote patients come from remoteBase.data, decrypted into a map keyed by patient id;
			// pat_id is boxed to an Integer for get, matching the Integer keys remoteList writes.
			// If the file is missing the new empty map stays, and it has no "data" key.
			case "remote":
				File Dir = new File(mContext.getFilesDir(), "");
				Dir.mkdirs();
				File f = new File(mContext.getFilesDir(), "remoteBase.data");
				patient = new LinkedHashMap<String, Object>();
				if (f.exists())
					patient = (LinkedHashMap<String, Object>) ((LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(f, mContext)).get(pat_id);
				break;
			default:
				// LoadPatients returns null when patients.data is missing; then patient becomes
				// null and the error branch below runs.
				LinkedHashMap localPatients = LoadPatients(this);
				patient = localPatients == null ? null : (LinkedHashMap<String, Object>) localPatients.get(pat_id);
				break;
		}

			// Everything that reads data is inside this branch; without a "data" map the screen
			// shows an error toast and closes.
			if (patient != null && patient.containsKey("data")) {
				data = (LinkedHashMap<String, String>) patient.get("data");
				editBirthdate.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showBirthDateDialog();
						}

				});
				dateofbirth.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showBirthDateDialog();
					}
				});
				// Units are stored as the codes "cm", "ft", "kg" and "lb", which the fill-in code
				// below maps back to radio buttons.
				radioGroupHeight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
							case R.id.togglecm:
								data.put("height_unit", "cm");
								break;
							case R.id.toggleft:
								data.put("height_unit", "ft");
								break;
							default:
								break;
						}
					}
				});
				radioGroupWeight.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
							case R.id.togglekg:
								data.put("weight_unit", "kg");
								break;
							case R.id.togglelb:
								data.put("weight_unit", "lb");
								break;

						}
					}
				});
				radioGroupGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
							case R.id.togglemale:
								data.put("sex", "male");
								break;
							case R.id.togglefemale:
								data.put("sex", "female");
								break;
						}
					}
				});
				// Spinner positions are stored as text. Race, Rh factor and diabetes store the
				// 0-based position; blood type stores position plus one, so position 0 becomes
				// "1", and the fill-in code subtracts one again.
				raceSpinner = setSpinnerAdapter(raceSpinner, R.array.races);

				// A spinner also reports its selection once it is laid out, so this writes the
				// shown position into data even if the user never touches it.
				raceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						data.put("race", i + "");
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
				bloodTypeSpinner = setSpinnerAdapter(bloodTypeSpinner, R.array.bloodType);

				bloodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						data.put("blood_type", (i + 1) + "");
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
				rhfactorSpinner = setSpinnerAdapter(rhfactorSpinner, R.array.rh);

				rhfactorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						data.put("rh_factor", i + "");
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
				// user_type 2 gets a different diabetes list; the stored value is the position in
				// whichever list was loaded.
				if(user_type!=2) {
					diabetesSpinner = setSpinnerAdapter(diabetesSpinner, R.array.diabetes);
				}
				else
				{
					diabetesSpinner = setSpinnerAdapter(diabetesSpinner, R.array.diabetes_user);
				}

				diabetesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						data.put("diabetes", i + "");
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
				// Each watcher writes its field into data after every edit; the watcher class
				// picks the key from the view id.
				editTextName.addTextChangedListener(new MedicalCardTextWatcher(editTextName));
				weighteditText.addTextChangedListener(new MedicalCardTextWatcher(weighteditText));
				heightEditText.addTextChangedListener(new MedicalCardTextWatcher(heightEditText));
				notes.addTextChangedListener(new MedicalCardTextWatcher(notes));
				phoneNumberEditText.addTextChangedListener(new MedicalCardTextWatcher(phoneNumberEditText));

				// Switches store the text "true" or "false", which syncPatient parses back to
				// booleans.
				drugsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						data.put("drugs", isChecked + "");
					}
				});
				smokingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						data.put("smoking", isChecked + "");
					}
				});
				// Created on the main thread in onCreate, so every message runs there; the save
				// thread, the Volley callbacks, syncDiseases and the search button post codes to
				// it. It returns false for every code.
				mHandler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
							// Save finished: remote patients go to the remote list; otherwise the
							// stored user_type picks the target, 2 opening the main menu, 0
							// showing an error toast and just closing, any other value opening the
							// patient screen.
							case 1:
								switch (patient_type) {
									case "remote":
										Intent intent = new Intent(ActivityMedicalCard.this, ActivityRemote.class);
										startActivity(intent);
										finish();
										break;
									default:
										int userType = sharedPreferences.getInt("user_type", 0);
										switch (userType) {
											case 2:
												if (dialog != null)
													dialog.cancel();
												intent = new Intent(ActivityMedicalCard.this, ActivityMainMenu.class);
												startActivity(intent);
												finish();
												break;
											case 0:
												if (dialog != null)
													dialog.cancel();
												Toast.makeText(getApplicationContext(), getString(R.string.Something_went_wrong), Toast.LENGTH_SHORT).show();
												finish();
												break;
											default:
												if (dialog != null)
													dialog.cancel();
												intent = new Intent(ActivityMedicalCard.this, ActivityPatient.class);
												startActivity(intent);
												finish();
												break;
										}
								}
								break;
							case 2:
								if (dialog != null)
									dialog.cancel();
								Toast.makeText(ActivityMedicalCard.this, R.string.offline_toast, Toast.LENGTH_SHORT).show();
								break;
							// The wait dialog shown while saving is kept in dialog so that the
							// later codes cancel it.
							case 3:
								wait = new AlertDialog.Builder(ActivityMedicalCard.this);
								View main = getLayoutInflater().inflate(R.layout.dialog_wait, null);
								wait.setView(main);
								dialog = wait.create();
								dialog.show();
								break;
							// Shared failure code: closes the dialog and shows the error toast.
							// The error listeners and the save thread both post it.
							case 34:
								if (dialog != null)
									dialog.cancel();
								Toast.makeText(ActivityMedicalCard.this, R.string.error_toast, Toast.LENGTH_SHORT).show();
								break;
							case 35:
								if (dialog != null)
									dialog.cancel();
								Toast.makeText(ActivityMedicalCard.this, R.string.balance_low_add_patient_toast, Toast.LENGTH_LONG).show();
								break;
							// Search finished: the adapter gets the new result map, the list shows
							// and the progress bar hides.
							case 51:
								searchAdapterRecycle.clearItems();
								searchAdapterRecycle.setItems(searchResult);
								search_results.setVisibility(View.VISIBLE);
								searchProgress.setVisibility(View.GONE);
								break;
							// Add request: the mode is set to 102 before syncDiseases runs, so
							// that when its response posts 53, updateDiseasesForShow adds the
							// entry; obj is the {code, description} pair.
							case 52:
								add_or_remove_disease = 102;
								try {
									syncDiseases((String[]) msg.obj, 51);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							// Server accepted the change: the local list and its adapter are
							// updated, the search list is emptied, and both lists take clicks
							// again after code 69 blocked them.
							case 53:
								updateDiseasesForShow((String[]) msg.obj);
								displaying_results_tv.setText(getString(R.string.diseases_search_result));
								displaying_results_tv.setVisibility(View.GONE);
								patient_diseases.setVisibility(View.GONE);

								diseasesAdapterRecycle.clearItems();
								diseasesAdapterRecycle.setItems(diseasesForShow);

								patient_diseases.setVisibility(View.VISIBLE);
								patient_diseases.setClickable(true);

								searchAdapterRecycle.clearItems();
								search_results.setClickable(true);
								break;
							// Remove request: mode 101 makes the later code 53 remove the code,
							// and syncDiseases gets 52 so it drops the entry from the stored JSON.
							case 54:
								add_or_remove_disease = 101;
								try {
									syncDiseases((String[]) msg.obj, 52);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							// Search started: the label shows the query, the progress bar shows
							// and an older result list is hidden.
							case 68:
								displaying_results_tv.setText(getString(R.string.diseases_search_result) + (String) msg.obj);
								displaying_results_tv.setVisibility(View.VISIBLE);
								searchProgress.setVisibility(View.VISIBLE);
								if (search_results.getVisibility() == View.VISIBLE)
									search_results.setVisibility(View.GONE);
								break;
							// Sent by syncDiseases before its request, so no second add or remove
							// starts while one is pending.
							case 69:
								patient_diseases.setClickable(false);
								search_results.setClickable(false);
								break;
						}
						return false;
					}
				});
				// Each tap inflates a new dialog and new adapters over diseasesForShow and the
				// current searchResult; the list and label fields are reassigned, so the handler
				// codes address the views of the latest dialog.
				editDiseases.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("ResourceType")
					@Override
					public void onClick(View v) {
						diseasesDialog = new AlertDialog.Builder(new ContextThemeWrapper(ActivityMedicalCard.this, R.style.KolibriAlertDialog));
						LayoutInflater inflater = getLayoutInflater();
						View view = inflater.inflate(R.layout.dialog_diseases, null);
						searchEditText = (EditText) view.findViewById(R.id.searchEditText);
						search = view.findViewById(R.id.search);
						search_results = (RecyclerView) view.findViewById(R.id.search_results);
						patient_diseases = (RecyclerView) view.findViewById(R.id.patient_diseases);
						displaying_results_tv = (TextView) view.findViewById(R.id.displaying_results_tv);
						searchProgress = (ProgressBar) view.findViewById(R.id.searchProgress);
						search.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String s = searchEditText.getText().toString();
								s = s.trim();
								// At least two characters must remain after trimming; the
								// untrimmed text is what gets sent and shown.
								int number_of_symbols = 2;
								if (s.length() >= number_of_symbols) {
									try {
										searchDiseases(searchEditText.getText().toString());
										Message msg = mHandler.obtainMessage(68, searchEditText.getText().toString());
										mHandler.sendMessage(msg);
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(ActivityMedicalCard.this, R.string.diseases_search_minimum_length, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						});
						// The adapters get the handler and the codes 101 and 102, the same values
						// add_or_remove_disease uses for removing and adding.
						diseasesAdapterRecycle = new DiseasesAdapterRecycle(diseasesForShow, mHandler, 101);
						searchAdapterRecycle = new DiseasesAdapterRecycle(searchResult, mHandler, 102);
						RecyclerView.LayoutManager patientlayoutManager = new LinearLayoutManager(ActivityMedicalCard.this);
						RecyclerView.LayoutManager searchLayoutManager = new LinearLayoutManager(ActivityMedicalCard.this);
						patient_diseases.setLayoutManager(patientlayoutManager);
						patient_diseases.setAdapter(diseasesAdapterRecycle);
						search_results.setLayoutManager(searchLayoutManager);
						search_results.setAdapter(searchAdapterRecycle);
						diseasesDialog.setView(view);
						dialog = diseasesDialog.create();
						dialog.show();

					}

				});

				// Remote and local records name the name and gender keys differently; prefix is
				// fixed here before the other keys are read with it.
				String g;
				switch (patient_type) {
					case "remote":
						// setText fires the name watcher, which stores the shown name under
						// full_name.
						editTextName.setText((String) getFromBase(3, "patient_name", data));
						prefix = "patient_";
						g = (String) getFromBase(3, prefix + "gender", data);
						break;
					default:
						editTextName.setText((String) getFromBase(3, "full_name", data));
						prefix = "";
						g = (String) getFromBase(3, "sex", data);
				}
				weight_unit = (String) getFromBase(3, prefix + "weight_unit", data);
				height_unit = (String) getFromBase(3, prefix + "height_unit", data);
				// getFromBase turns a stored "null" into "", so with no birth date the label
				// becomes the bare prefix and a space, which the save check treats as missing.
				if (!((String) getFromBase(3, prefix + "birth_day", data)).equals("null"))
					dateofbirth.setText(getString(R.string.BIRTH) + " " + (String) getFromBase(3, prefix + "birth_day", data));
				if (g.equals(""))
					radioGroupGender.clearCheck();
				else if (g.equals("female")) {
					((RadioButton) findViewById(R.id.togglefemale)).toggle();
				} else if (g.equals("male"))
					((RadioButton) findViewById(R.id.togglemale)).toggle();
				// Any non-empty unit other than "cm" checks feet, and any other than "kg" checks
				// pounds; checking a button also fires its listener, which writes the unit back
				// into data.
				if (height_unit.equals(""))
					radioGroupHeight.clearCheck();
				else if (height_unit.equals("cm")) {
					((RadioButton) findViewById(R.id.togglecm)).setChecked(true);
				} else
					((RadioButton) findViewById(R.id.toggleft)).setChecked(true);
				if (weight_unit.equals(""))
					radioGroupWeight.clearCheck();
				else if (weight_unit.equals("kg")) {
					((RadioButton) findViewById(R.id.togglekg)).setChecked(true);
				} else
					((RadioButton) findViewById(R.id.togglelb)).setChecked(true);
				// Weight and height show only when positive; a missing or "null" value gives 0.0
				// and leaves the field empty. A shown double prints with a decimal point, so 72
				// appears as "72.0".
				weighteditText.setText(((Double) getFromBase(4, prefix + "weight", data)) > 0 ? (((Double) getFromBase(4, prefix + "weight", data))) + "" : "");
				heightEditText.setText(((Double) getFromBase(4, prefix + "height", data)) > 0 ? (((Double) getFromBase(4, prefix + "height", data))) + "" : "");
				raceSpinner.setSelection((int) getFromBase(1, prefix + "race", data));
				// Blood type is stored 1-based, so the spinner position is the stored value minus
				// one.
				bloodTypeSpinner.setSelection((int) getFromBase(1, prefix + "blood_type", data) - 1);
				rhfactorSpinner.setSelection((int) getFromBase(1, prefix + "rh_factor", data));
				diabetesSpinner.setSelection((int) getFromBase(1, prefix + "diabetes", data));
				smokingSwitch.setChecked((Boolean) getFromBase(2, prefix + "smoking", data));
				drugsSwitch.setChecked((Boolean) getFromBase(2, prefix + "drugs", data));
				notes.setText((String) getFromBase(3, prefix + "note", data));
				phoneNumberEditText.setText((String) getFromBase(3, prefix + "phone", data));

				try {
					// custom_diseases holds the text of a JSON array of {code, description}
					// objects. A missing or "null" value becomes "", which fails to parse and
					// leaves the list empty.
					JSONArray jsonArray = new JSONArray((String) getFromBase(3, prefix + "custom_diseases", data));
					diseasesPatient = jsonArray;
					for (int k = 0; k < jsonArray.length(); k++) {
						JSONObject obj = (JSONObject) jsonArray.get(k);
						diseasesForShow.put((String) obj.get("code"), (String) obj.get("description"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Called with null, it appends each entry to the diseases text view, or shows the
				// "no diseases" text when there are none.
				updateDiseasesForShow(null);
				// The save button checks name, birth date, weight, height and gender, colours each
				// failing field red and the rest black, and starts the save thread only when all
				// five pass.
				saveFab.setOnClickListener(new View.OnClickListener() {

					@SuppressLint("ResourceAsColor")
					@Override
					public void onClick(View v) {

						boolean nameright = false;
						boolean birthday = false;
						boolean weight = false;
						boolean height = false;
						boolean gender = false;
						nameright = !editTextName.getText().toString().equals("");
						// The label holds only the prefix and a space until a birth date is shown
						// or picked.
						birthday = !(dateofbirth.getText().toString().equals(getString(R.string.BIRTH) + " "));
						int selected = radioGroupGender.getCheckedRadioButtonId();
						if (!weighteditText.getText().toString().equals("") && radioGroupWeight.getCheckedRadioButtonId() != -1) {

							// The unit is decided by comparing the checked button's label with the
							// KG string. Any other checked label is treated as pounds. With no unit
							// button checked the weight stays invalid.
							RadioButton rb = (RadioButton) findViewById(radioGroupWeight.getCheckedRadioButtonId());
							try {
							if (rb.getText().equals(getString(R.string.KG))) {
								// Accepted weight is strictly between 30 and 250 kg, or between 66
								// and 551 lb, which is about the same range in pounds. Text that
								// is not a number counts as invalid.
								weight = Float.parseFloat(weighteditText.getText().toString()) > 30;
								weight &= Float.parseFloat(weighteditText.getText().toString()) < 250;
							} else {
								weight = Float.parseFloat(weighteditText.getText().toString()) > 66;
								weight &= Float.parseFloat(weighteditText.getText().toString()) < 551;
							}
							} catch (NumberFormatException e) {
								weight = false;
							}
						}

						if (!heightEditText.getText().toString().equals("") && radioGroupHeight.getCheckedRadioButtonId() != -1) {

							// Height must be strictly between 140 and 230 cm, or between 4.59 and
							// 7.55 read as decimal feet, so 5.8 with the feet button passes and
							// 175 with the feet button fails. The unit comes from comparing the
							// checked button's label with the CM string.
							RadioButton rb = (RadioButton) findViewById(radioGroupHeight.getCheckedRadioButtonId());
							try {
							if (rb.getText().equals(getString(R.string.CM))) {
								height = Float.parseFloat(heightEditText.getText().toString()) > 140;
								height &= Float.parseFloat(heightEditText.getText().toString()) < 230;
							} else {
								height = Float.parseFloat(heightEditText.getText().toString()) > 4.59;
								height &= Float.parseFloat(heightEditText.getText().toString()) < 7.55;
							}
							} catch (NumberFormatException e) {
								height = false;
							}
						}
						if (nameright == false)
							editTextName.setTextColor(Color.RED);
						else
							editTextName.setTextColor(Color.BLACK);
						if (birthday == false)
							dateofbirth.setTextColor(Color.RED);
						else
							dateofbirth.setTextColor(Color.BLACK);
						if (weight == false) {
							weighteditText.setTextColor(Color.RED);
							weightTextView.setTextColor(Color.RED);
						} else {
							weighteditText.setTextColor(Color.BLACK);
							weightTextView.setTextColor(Color.BLACK);
						}
						if (height == false) {
							heightEditText.setTextColor(Color.RED);
							heightTextView.setTextColor(Color.RED);
						} else {
							heightEditText.setTextColor(Color.BLACK);
							heightTextView.setTextColor(Color.BLACK);
						}
						// getCheckedRadioButtonId returns -1 when no gender button is checked.
						if (selected == -1)
							gender = false;
						else
							gender = true;
						if (gender == false)
							genderTextView.setTextColor(Color.RED);
						else
							genderTextView.setTextColor(Color.BLACK);
						// The non-short-circuit & is true only when all five checks passed.
						if (nameright & birthday & weight & height & gender) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									// The wait dialog goes up before the first request; the thread
									// itself never touches views.
									mHandler.sendEmptyMessage(3);
									flag_error = false;
									// each request is awaited by polling the response/error flags
									switch (patient_type) {
										case "remote":
											try {
												// Cleared before each request so the loop below
												// waits for this request's listener and not an
												// earlier one.
												flag_response = false;
												syncPatient();
											} catch (IOException e) {
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
											}

											// Polls every 20 ms. The error listeners set
											// flag_error, so this loop stops on a failure.
											// flag_error is cleared at the start of each save.
											while (!flag_response) {
												try {
													Thread.sleep(20);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												if (flag_error) break;
											}
											if (!flag_error) {

												// Only after the patch succeeded is the remote list
												// downloaded again into remoteBase.data.
												try {
													flag_response = false;
													remoteList();
												} catch (IOException e) {
													e.printStackTrace();
												}
												// The list reload's error listener sets flag_error,
												// so this wait also ends when the reload fails.
												while (!flag_response) {
													try {
														Thread.sleep(20);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													if (flag_error) break;
												}
												// Each save ends with one final code from this
												// thread: 1 moves on to the next screen, 34 reports
												// the failure.
												mHandler.sendEmptyMessage(flag_error ? 34 : 1);
											} else {
												mHandler.sendEmptyMessage(34);
											}
											break;
										default:
											try {
												flag_response = false;
												syncPatient();
											} catch (IOException e) {
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
											}

											while (!flag_response) {
												try {
													Thread.sleep(20);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												if (flag_error) break;
											}
											// user_type 2 also patches the account's full name,
											// waiting on the flags the same way.
											if (user_type == 2) {
												flag_response = false;
												try {
													syncName();
												} catch (IOException e) {
													e.printStackTrace();
												} catch (JSONException e) {
													e.printStackTrace();
												}
												while (!flag_response) {
													try {
														Thread.sleep(20);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													if (flag_error) break;
												}
											}
											// The patient list is rewritten into patients.data
											// before code 1 moves on.
											if (!flag_error) {
												flag_response = false;
												try {
													patients();
												} catch (IOException e) {
													e.printStackTrace();
												}
												while (!flag_response) {
													try {
														Thread.sleep(20);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													if (flag_error) break;
												}
												mHandler.sendEmptyMessage(flag_error ? 34 : 1);
											} else {
												mHandler.sendEmptyMessage(34);
											}
									}
								}
							}).start();

						} else
							Toast.makeText(mContext, R.string.incorrect_input, Toast.LENGTH_SHORT).show();
					}
				});

				// The toolbar's Up arrow goes to onSupportNavigateUp and from there to the back
				// dialog.
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
				toolbar.setTitle("Medical card");
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				editBirthdate.setWidth(radioGroupGender.getWidth());

				// Remote records keep the age under patient_age. With user_type 2 and a known age,
				// birth date and gender are greyed and disabled; syncPatient then finds the date
				// label disabled and leaves both out of the patch.
				String enableEdit = patient_type.equals("remote") ? "patient_age" : "age";
				boolean b = (user_type == 2);
				if(!data.get(enableEdit).equals("null") & b)
				{
					int color = getApplicationContext().getResources().getColor(R.color.data_grey);
					dateofbirth.setEnabled(false);
					dateofbirth.setTextColor(color);
					editBirthdate.setEnabled(false);
					editBirthdate.setTextColor(color);
					editBirthdate.setBackground(getResources().getDrawable(R.color.edittextunfocused));
					genderTextView.setTextColor(color);
					findViewById(R.id.togglefemale).setEnabled(false);
					findViewById(R.id.togglemale).setEnabled(false);
					editBirthdate.setTextColor(color);
				}
			}
			else
			{
				// super.onBackPressed skips this class's confirmation dialog and closes at once.
				Toast.makeText(this, R.string.error_restart, Toast.LENGTH_LONG).show();
				super.onBackPressed();
			}


	    // An "inte" extra equal to "weight" opens the card with the weight field focused and
	    // prefilled from "weightvalue"; setText also stores the value in data through the watcher.
	    if(i.getExtras().get("inte")!=null) {
			if (i.getExtras().get("inte").equals("weight")) {
				weighteditText.requestFocus();
				weighteditText.setText(i.getExtras().getString("weightvalue"));
			}
		}
		if(emptycard)
		{
			Toast.makeText(this, R.string.med_card_incomplete, Toast.LENGTH_SHORT).show();
		}
		// Remote cards become read-only: text fields, spinners, switches, radio buttons and the
		// date button are disabled, while notes and the disease button stay enabled, in line with
		// syncPatient sending only patient_note for remote patients.
		if(patient_type.equals("remote"))
		{
			editTextName.setEnabled(false);
			dateofbirth.setEnabled(false);
			weighteditText.setEnabled(false);
			heightEditText.setEnabled(false);
			raceSpinner.setEnabled(false);
			bloodTypeSpinner.setEnabled(false);
			rhfactorSpinner.setEnabled(false);
			diabetesSpinner.setEnabled(false);
			smokingSwitch.setEnabled(false);
			drugsSwitch.setEnabled(false);
			notes = (EditText) findViewById(R.id.notes);
			editBirthdate.setEnabled(false);
			editDiseases = (Button) findViewById(R.id.editDiseases);
			phoneNumberEditText.setEnabled(false);
			enableDisbleRadioGroup(radioGroupWeight);
			enableDisbleRadioGroup(radioGroupHeight);
			enableDisbleRadioGroup(radioGroupGender);
			raceSpinner.setEnabled(false);
			bloodTypeSpinner.setEnabled(false);
			rhfactorSpinner.setEnabled(false);
			diabetesSpinner.setEnabled(false);
			smokingSwitch.setEnabled(false);
			drugsSwitch.setEnabled(false);
		}
	}


	/**
	 * Each pause and resume is reported to KolibriApp; on resume PinCodeUtils.biometricAccess runs
	 * as well.
	 */
	@Override
		public void onPause() {
			super.onPause();
			KolibriApp.activityPaused();
		}

		@Override
		public void onResume() {
			super.onResume();
			KolibriApp.activityResumed();
			PinCodeUtils.biometricAccess(this);
		}

		/**
		 * Stopping the queue halts its dispatchers once the screen is gone.
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			requestQueue.stop();
		}



		/**
		 * Splits a yyyy-MM-dd string on '-' into {year, month, day} with a 1-based month, so
		 * "Y-03-07" gives {Y, 3, 7}. Fewer than three parts throw NoSuchElementException, and
		 * non-numeric parts throw NumberFormatException; extra parts are ignored.
		 */
		public int[] parseDate(String s) {
			int[] a = new int[3];
			StringTokenizer st = new StringTokenizer(s, "-");
			a[0] = Integer.parseInt(st.nextToken());
			a[1] = Integer.parseInt(st.nextToken());
			a[2] = Integer.parseInt(st.nextToken());
			return a;
		}

		/**
		 * Builds the PATCH body for the current patient from data and queues it. Remote patients
		 * send only patient_note, which the notes watcher writes under the prefixed key. Local
		 * patients send the card fields, with the spinner and switch strings parsed into integers,
		 * booleans and doubles; birth date and sex go only for user_type 3 and 4, and for
		 * user_type 2 while the date label is enabled.
		 */
		public void syncPatient() throws IOException, JSONException
		{
			JSONArray jsonarray = new JSONArray();
			tempObj = new JSONObject();
			String url = "";
			switch(patient_type)
			{
				case "remote" :
					url = KolibriApp.domain + "/api/remote_patient/"+pat_id;
					tempObj.put("patient_note", data.get("patient_note"));
					break;
				default :
					url = KolibriApp.domain + "/api/patient/"+pat_id;
					switch(user_type)
					{
						case 2 :
							// For user_type 2, birth date and sex are sent only while the server's age was
							// still "null", i.e. while onCreate left them editable (the birth date dialog
							// writes an age bucket into data, so data's age no longer tells).
							if(dateofbirth.isEnabled())
							{
								tempObj.put("birth_day", data.get("birth_day"));
								tempObj.put("sex", data.get("sex"));
							}
							break;
						case 3 :
							tempObj.put("birth_day", data.get("birth_day"));
							tempObj.put("sex", data.get("sex"));
							break;
						case 4 :
							tempObj.put("birth_day", data.get("birth_day"));
							tempObj.put("sex", data.get("sex"));
							break;
						default :
							break;
					}
					tempObj.put("full_name", data.get("full_name"));
					tempObj.put("diabetes", Integer.parseInt(data.get("diabetes")));
					tempObj.put("drugs", Boolean.parseBoolean(data.get("drugs")));
					tempObj.put("blood_type", Integer.parseInt(data.get("blood_type")));
					tempObj.put("note", data.get("note"));
					tempObj.put("phone", data.get("phone"));
					tempObj.put("race", Integer.parseInt(data.get("race")));
					tempObj.put("rh_factor", Integer.parseInt(data.get("rh_factor")));
					tempObj.put("smoking", Boolean.parseBoolean(data.get("smoking")));
					tempObj.put("weight_unit", data.get("weight_unit"));
					tempObj.put("height_unit", data.get("height_unit"));
					// Weight and height are sent as numbers in the units stored beside them; the
					// watchers keep the previous value in data when a field is cleared.
					tempObj.put("weight", Double.parseDouble(data.get("weight")));
					tempObj.put("height", Double.parseDouble(data.get("height")));
					break;
			}
			requestBody = tempObj.toString();
			// No JSON object is passed, so the request body comes only from the getBody override.
			Request<JSONObject> request = new JsonObjectRequest(Request.Method.PATCH, url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							response.toString();
							try {
								// Each response carries a new _etag, kept in data so the next
								// patch of this record sends a current If-Match.
								data.put("_etag", (String) response.get("_etag"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Set after the _etag is stored, so a follow-up request from the save
							// thread reads the new tag.
							flag_response = true;
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					flag_error = true;
					Log.e("VOLLEY", error.toString());
					String body ="";
					if(error.networkResponse!=null)
					{
						if(error.networkResponse.data!=null)
						{
							//get response body and parse with appropriate encoding
							try {
								body = new String( error.networkResponse.data,"UTF-8");
								Log.e("VOLLEY", body);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// 400, 401, 406, 500 and 502 post code 34 at once; 422 and any other
							// code only set flag_error, and the save thread then posts 34 itself.
							switch (error.networkResponse.statusCode) {
								case 401:
									mHandler.sendEmptyMessage(34);
									break;
								case 400:
									mHandler.sendEmptyMessage(34);
									break;
								case 406:
									mHandler.sendEmptyMessage(34);
									break;
								case 422:
									body = new String(error.networkResponse.data);
									break;
								case 502:
									mHandler.sendEmptyMessage(34);
									break;
								case 500:
									mHandler.sendEmptyMessage(34);
									break;
							}

						}
					}
				}
			})
			{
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
				public Map<String, String>  getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization","Bearer "+sharedPreferences.getString("token", ""));
					// If-Match makes the PATCH conditional, under HTTP rules, on the record still
					// carrying this tag.
					headers.put("If-Match",data.get("_etag"));
					return headers;
				}
			};
			request.setShouldCache(false);
			request.setRetryPolicy(KolibriApp.retryPolicy);
			requestQueue.add(request);
		}

	/**
	 * Downloads up to 1000 non-deleted patients sorted by full name and rewrites patients.data
	 * with them, keyed by _id. Each entry holds "data" with every field as text, a "sync"
	 * timestamp and an empty "history" map. JSONObject.getString turns a JSON null into "null" and
	 * nested objects or arrays into JSON text, which is why readers compare with "null" and parse
	 * custom_diseases themselves.
	 */
	public void patients() throws IOException {
		String url=KolibriApp.domain + "/api/patient?max_results=1000&where=_deleted==false&sort=full_name";
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,

				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						response.toString();

						try {
							LinkedHashMap<Integer, LinkedHashMap<String, Object>> localBase = new LinkedHashMap<Integer, LinkedHashMap<String, Object>>();
							LinkedHashMap<String, Object> patient = new LinkedHashMap<String, Object>();
							LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
							LinkedHashMap<Date, LinkedHashMap<String, String>> history = new LinkedHashMap<Date, LinkedHashMap<String, String>>();
							LinkedHashMap<String, Date> sync = new LinkedHashMap<String, Date>();

							JSONObject jsonObject;
							JSONArray jsonArray = response.getJSONArray("_items");
							// An item without _id reuses the previous item's key and replaces that
							// entry.
							int key = 0;
							for(int i = 0; i < jsonArray.length();i++)
							{
								jsonObject = jsonArray.getJSONObject(i);
								Iterator<?> iterator = jsonObject.keys();
								while( iterator.hasNext() ){
									String itemName = iterator.next().toString();
									if(itemName.equals("_id")) {
										key = jsonObject.getInt(itemName);
									}
									data.put(itemName, jsonObject.getString(itemName));
								}
								java.util.Date date = new java.util.Date();
								Timestamp timestamp = new Timestamp(date.getTime());
								data.put("lastsync",timestamp.toString());
								patient.put("data", data);
								java.util.Date date1 = new java.util.Date();
								Timestamp timestamp1 = new Timestamp(date1.getTime());
								sync.put("lastsync", timestamp1);
								patient.put("sync", sync);
								patient.put("history", history);
								localBase.put(key, patient);
								// New maps for each item, so no two entries share inner maps.
								data = new LinkedHashMap<String, String>();
								patient = new LinkedHashMap<String, Object>();
								history = new LinkedHashMap<Date, LinkedHashMap<String, String>>();
								sync = new LinkedHashMap<String, Date>();
							}
							File f = null;
							File Dir = new File(mContext.getFilesDir(), "");
							Dir.mkdir();
							f = new File(mContext.getFilesDir(), "patients.data");
							// The old file is deleted first, then the map is serialized and the
							// plain file is encrypted in place.
							if (f.exists()) f.delete();
							ObjectOutputStream out = null;
							FileOutputStream fileOut = null;
							try {
								fileOut = new FileOutputStream(f);
								out = new ObjectOutputStream(fileOut);
								out.writeObject(localBase);
								out.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (fileOut != null) {
									try {
										fileOut.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							// Encryption runs only after both streams are closed.
							KolibriApp.cryptoUtils.encryptFile(f, mContext);
							// Set only after the file is written, so the save thread navigates
							// only after the new list is on disk. If JSON parsing fails,
							// flag_error is set instead.
							flag_response = true;
						} catch (JSONException e) {
							e.printStackTrace();
							flag_error = true;
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Sets flag_error so the save thread stops waiting; the listed codes also post 34.
				flag_error = true;
				Log.e("VOLLEY", error.toString());
				String body = "";
				if(error.networkResponse!=null)
				{
					if (error.networkResponse.data != null) {
						{
							switch (error.networkResponse.statusCode) {
								case 401:
									mHandler.sendEmptyMessage(34);
									break;
								case 400:
									mHandler.sendEmptyMessage(34);
									break;
								case 406:
									mHandler.sendEmptyMessage(34);
									break;
								case 422:
									body = new String(error.networkResponse.data);
									break;
								case 502:
									mHandler.sendEmptyMessage(34);
									break;
								case 500:
									mHandler.sendEmptyMessage(34);
									break;
							}
						}
					}
				}
			}
		}){
			@Override
			public Map<String, String>  getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization","Bearer "+sharedPreferences.getString("token", ""));
				return headers;
			}

		};
		request.setShouldCache(false);
		request.setRetryPolicy(KolibriApp.retryPolicy);
		requestQueue.add(request);
	}

		/**
		 * Patches the logged-in user's full_name. Unlike the patient requests, its If-Match tag
		 * lives in preferences under "_etag", empty when never stored, and the response's tag is
		 * written back there.
		 */
		public void syncName() throws IOException, JSONException
		{
			JSONArray jsonarray = new JSONArray();
			tempObj = new JSONObject();
			String url = KolibriApp.domain + "/api/user/"+user_id;
			tempObj.put("full_name",data.get("full_name"));
			requestBody = tempObj.toString();
			Request<JSONObject> request = new JsonObjectRequest(Request.Method.PATCH, url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							response.toString();
							try {
								// commit writes synchronously before flag_response lets the save
								// thread continue.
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
					String body ="";
					if(error.networkResponse!=null)
					{
						if(error.networkResponse.data!=null)
						{
							//get response body and parse with appropriate encoding
							try {
								body = new String( error.networkResponse.data,"UTF-8");
								Log.e("VOLLEY", body);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							switch (error.networkResponse.statusCode) {
								case 401:
									mHandler.sendEmptyMessage(34);
									break;
								case 400:
									mHandler.sendEmptyMessage(34);
									break;
								case 406:
									mHandler.sendEmptyMessage(34);
									break;
								case 422:
									body = new String(error.networkResponse.data);

									break;
								case 502:
									mHandler.sendEmptyMessage(34);
									break;
								case 500:
									mHandler.sendEmptyMessage(34);
									break;
							}

						}
					}
				}
			})
			{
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
				public Map<String, String>  getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization","Bearer "+sharedPreferences.getString("token", ""));
					headers.put("If-Match",sharedPreferences.getString("_etag", ""));
					return headers;
				}
			};
			request.setShouldCache(false);
			request.setRetryPolicy(KolibriApp.retryPolicy);
			requestQueue.add(request);
		}

		/**
		 * Returns null when patients.data does not exist. onCreate checks for null before
		 * calling get on the result.
		 */
		public static LinkedHashMap LoadPatients(Context cx) {
			File f = null;
			LinkedHashMap file = null;
			f = new File(cx.getFilesDir(), "patients.data");
			if (f.exists()) {
				file = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(f, cx);
			}
			return file;
		}

		/**
		 * Unlike LoadPatients this never returns null: a missing file or a null decryption result
		 * gives a new empty map.
		 */
		public static LinkedHashMap LoadOfflinePatients(Context cx) {
			LinkedHashMap file = null;
			File f = new File(cx.getFilesDir(), "patientsOffline.data");
			if (f.exists()) {
				file = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(f, cx);
			}
			if (file == null) file = new LinkedHashMap<Date, LinkedHashMap<String, Object>>();
			return file;
		}

		/**
		 * Replaces patientsOffline.data with the serialized map and then encrypts it in place;
		 * stream errors are only printed, and encryption is attempted either way.
		 */
		public static void saveOfflinePatientsBase(Context cx, LinkedHashMap<Date, LinkedHashMap<String, Object>> localBase) {
			File f = null;
			f = new File(cx.getFilesDir(), "patientsOffline.data");
			if (f.exists()) f.delete();

			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new FileOutputStream(f));
				out.writeObject(localBase);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			KolibriApp.cryptoUtils.encryptFile(f, cx);
		}

	/**
	 * Queries the ICD-10 search endpoint with the URL-encoded text, fills searchResult from the
	 * response's "results" array and posts 51.
	 */
	public void searchDiseases(String s) throws IOException
	{
		String url = KolibriApp.domain + "/api/icd-10/lookUp/search?terms=" + URLEncoder.encode(s, "UTF-8") + "&sort=[('code',1)] ";
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						response.toString();
						// A fresh map for each response; on a JSON error it stays empty or partly
						// filled, and code 51 still shows it.
						searchResult = new TreeMap<String,String>();
						try {
							JSONArray resuArray = response.getJSONArray("results");
							JSONObject jobj = null;
							for(int i = 0; i < resuArray.length(); i++)
							{
								jobj = (JSONObject) resuArray.get(i);
								searchResult.put(jobj.getString("code"), jobj.getString("description"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// flag_response is set here too, though no thread waits on a search.
						flag_response = true;
						mHandler.sendEmptyMessage(51);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// This error listener leaves flag_error unset; only the listed status codes post
				// 34.
				Log.e("VOLLEY", error.toString());
				String body ="";
				if(error.networkResponse!=null)
				{
					if(error.networkResponse.data!=null)
					{
						switch (error.networkResponse.statusCode) {
							case 401:
								mHandler.sendEmptyMessage(34);
								break;
							case 400:
								mHandler.sendEmptyMessage(34);
								break;
							case 406:
								mHandler.sendEmptyMessage(34);
								break;
							case 422:
								body = new String(error.networkResponse.data);
								break;
							case 502:
								mHandler.sendEmptyMessage(34);
								break;
							case 500:
								mHandler.sendEmptyMessage(34);
								break;
						}

					}
				}
			}
		})
		{
			@Override
			public Map<String, String>  getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization","Bearer "+sharedPreferences.getString("token", ""));
				return headers;
			}
		};
		request.setShouldCache(false);
		request.setRetryPolicy(KolibriApp.retryPolicy);
		requestQueue.add(request);
	}

	/**
	 * Downloads up to 1000 non-deleted remote patients and rewrites remoteBase.data, keyed by _id
	 * with the same entry shape as patients(), except that history is a TreeMap. Entries whose id
	 * was already in the old file keep their old history.
	 */
	public void remoteList() throws IOException
	{
		String url=KolibriApp.domain + "/api/remote_patient?&max_results=1000&where=_deleted==false";
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						response.toString();

						try {
							LinkedHashMap<Integer, LinkedHashMap> localBase = null;
							File file = new File(mContext.getFilesDir(), "remoteBase.data");
							if (file.exists()) {
								{
									// Decrypted the same way as in onCreate. A failure here
									// leaves localBase null, and then no history is
									// carried over.
									localBase = (LinkedHashMap<Integer, LinkedHashMap>) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, mContext);
								}
							}
							LinkedHashMap<Integer, LinkedHashMap> localBase1 = new LinkedHashMap<Integer, LinkedHashMap>();
							LinkedHashMap<String, Object> patient = new LinkedHashMap<String, Object>();
							LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
							TreeMap<String, String> history = new TreeMap<String, String>();
							LinkedHashMap<String, Date> sync = new LinkedHashMap<String, Date>();


							JSONObject jsonObject;
							JSONArray jsonArray = response.getJSONArray("_items");
							int key = 0;
							for(int i = 0; i < jsonArray.length();i++)
							{
								jsonObject = jsonArray.getJSONObject(i);
								Iterator<?> iterator = jsonObject.keys();
								while( iterator.hasNext() ){
									String itemName = iterator.next().toString();
									if(itemName.equals("_id")) {
										key = jsonObject.getInt(itemName);
									}
									data.put(itemName, jsonObject.getString(itemName));
								}
								java.util.Date date = new java.util.Date();
								Timestamp timestamp = new Timestamp(date.getTime());
								data.put("lastsync",timestamp.toString());
								patient.put("data", data);
								java.util.Date date1 = new java.util.Date();
								Timestamp timestamp1 = new Timestamp(date1.getTime());
								sync.put("lastsync", timestamp1);
								patient.put("sync", sync);
								patient.put("history", history);
								localBase1.put(key, patient);
								data = new LinkedHashMap<String, String>();
								patient = new LinkedHashMap<String, Object>();
								history = new TreeMap<String, String>();
								sync = new LinkedHashMap<String, Date>();
							}

							// keep the stored history of patients already present locally
							Iterator<Integer> iterator = localBase1.keySet().iterator();
							// With no old file nothing is carried over, and each entry keeps its
							// new empty history.
							if (localBase != null) {
								while (iterator.hasNext()) {
									int patientId = iterator.next();
									if (localBase.containsKey(patientId)) {
										TreeMap oldHistory = (TreeMap) localBase.get(patientId).get("history");
										localBase1.get(patientId).remove("history");
										localBase1.get(patientId).put("history", oldHistory);
									}
								}
							}
							File Dir = new File(mContext.getFilesDir(), "");
							Dir.mkdir();
							file = new File(mContext.getFilesDir(), "remoteBase.data");
							if(file.exists())
								file.delete();
							ObjectOutputStream out = null;
							try {
								out = new ObjectOutputStream(new FileOutputStream(file));
								out.writeObject(localBase1);
								out.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							KolibriApp.cryptoUtils.encryptFile(file, mContext);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Set whether or not parsing succeeded, so the save thread then posts code
						// 1.
						flag_response = true;
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				flag_error = true;
				Log.e("VOLLEY", error.toString());
				String body = "";
				if (error.networkResponse != null) {
					if (error.networkResponse.data != null) {
						// 400, 406, 500 and 502 post code 34 at once; any other code only sets
						// flag_error.
						switch (error.networkResponse.statusCode) {
							case 400:
								mHandler.sendEmptyMessage(34);
								break;
							case 406:
								mHandler.sendEmptyMessage(34);
								break;
							case 422:
								body = new String(error.networkResponse.data);
								break;
							case 502:
								mHandler.sendEmptyMessage(34);
								break;
							case 500:
								body = new String(error.networkResponse.data);
								mHandler.sendEmptyMessage(34);
								break;
						}

					}
				}
			}
		}){
			@Override
			public Map<String, String>  getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + sharedPreferences.getString("token", ""));
				return headers;
			}
		};
		request.setShouldCache(false);
		request.setRetryPolicy(KolibriApp.retryPolicy);
		requestQueue.add(request);
	}

	// type: 1 - int, 2 - boolean, 3 - string, 4 - double; missing or "null" values give the default
	public static Object getFromBase(int type,String key,LinkedHashMap<String,String> data )
	{
		// With {"weight": "72.5"}, type 4 gives 72.5 as a Double and a missing key gives 0.0; type
		// 1 on "3" gives 3. Callers cast the Object to the matching type; a type outside 1 to 4
		// returns null, and text that does not parse throws NumberFormatException.
		switch(type)
		{
			case 1:
				if(data.containsKey(key))
				{
					if(!data.get(key).equals("null"))
						return Integer.parseInt(data.get(key));
					else return 0;
				}
				else return 0;
			case 2:
				if(data.containsKey(key))
				{
					if(!data.get(key).equals("null"))
						return Boolean.parseBoolean(data.get(key));
					else return false;
				}
				else return false;
			case 3:
				if(data.containsKey(key))
				{
					if(!data.get(key).equals("null"))
						return data.get(key);
					else return "";
				}
				else return "";
			case 4:
				if(data.containsKey(key))
				{
					if(!data.get(key).equals("null"))
						return Double.parseDouble(data.get(key));
					else return (double) 0;
				}
				else return (double) 0;
			default : return null;
		}
	}

	/**
	 * With null it appends to whatever the diseases text view already holds, which is how onCreate
	 * fills it once. With a {code, description} pair it applies add_or_remove_disease, where 101
	 * removes the code and 102 adds it when absent, then rebuilds the adapter and the text view.
	 */
	public final void updateDiseasesForShow(String[] obj)
	{
		if(obj==null)
		{
			for(String key : diseasesForShow.keySet())
			{
				// Each entry shows as "\ncode\ndescription\n", and entries come in code order
				// because the map is a TreeMap.
				notesDiseases.append("\n" + key + "\n" + diseasesForShow.get(key)+"\n");
			}
			// Empty text means there are no entries, so the "no diseases" string takes its place.
			if(notesDiseases.getText().length() == 0)
			{
				notesDiseases.setText(mContext.getResources().getString(R.string.PATIENT_HAVENT_DISEASES));
			}
		}
		else {
			// Any mode other than 101 or 102 changes nothing but still rebuilds the views.
			switch (add_or_remove_disease) {
				case 101:
					if (diseasesForShow.containsKey(obj[0]))
						diseasesForShow.remove(obj[0]);
					break;
				case 102:
					if (!diseasesForShow.containsKey(obj[0])) {
						diseasesForShow.put(obj[0], obj[1]);
					}
					break;
			}
			diseasesAdapterRecycle.clearItems();
			diseasesAdapterRecycle.setItems(diseasesForShow);
			// Cleared before the rebuild, unlike the null case.
			notesDiseases.setText("");
			for(String key : diseasesForShow.keySet()) {
				notesDiseases.append("\n" + key + "\n" + diseasesForShow.get(key)+"\n");
			}
			if(notesDiseases.getText().length() == 0)
			{
				notesDiseases.setText(mContext.getResources().getString(R.string.PATIENT_HAVENT_DISEASES));
			}
		}
	}

		/**
		 * Turns edits in the form's text fields into data entries, choosing the key by the watched
		 * view's id.
		 */
		public final class MedicalCardTextWatcher implements TextWatcher {
			public View view;

			public MedicalCardTextWatcher(View view) {
				this.view = view;
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				switch (view.getId()) {
					case R.id.editTextName:
						data.put("full_name", text);
						break;
					case R.id.weighteditText:
						// Empty weight or height text keeps the last stored value in data instead
						// of clearing it.
						if (!text.equals("")) data.put("weight", text);
						else break;
						break;
					case R.id.heightEditText:
						if (!text.equals("")) data.put("height", text);
						break;
					case R.id.notes:
						// Only the notes key takes the prefix, so remote cards write patient_note,
						// the field syncPatient sends for them.
						data.put(prefix + "note", text);
						break;
					case R.id.phoneNumberEditText:
						data.put("phone", text);
						break;
					case R.id.notesDiseases:
						data.put("custom_diseases", text);
						break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		}

		/**
		 * The toolbar's Up arrow goes through the same confirmation as Back.
		 */
		@Override
		public boolean onSupportNavigateUp() {
			onBackPressed();
			return true;
		}


		/**
		 * Code to description for the diseases on the card, filled from custom_diseases in
		 * onCreate and changed by updateDiseasesForShow; sorted by code.
		 */
		public TreeMap<String, String> diseasesForShow = new TreeMap<String,String>();
		/**
		 * The array parsed from custom_diseases in onCreate; it stays null when that text does not
		 * parse.
		 */
		public JSONArray diseasesPatient = null;
		/**
		 * 101 for remove and 102 for add, set by handler codes 54 and 52 just before syncDiseases
		 * and read when code 53 arrives.
		 */
		public int add_or_remove_disease = 0;

		/**
		 * Changes the card's custom_diseases list by one entry and patches it to the server.
		 * add_or_remove 51 appends {code, description} unless the code is already shown; 52 drops
		 * stored entries whose JSON text equals that pair. The new array text goes into data at
		 * once and into the body as a string value, and the response posts 53 with the same pair
		 * so the shown list follows.
		 */
		public void syncDiseases(String[] obj, int add_or_remove) throws IOException, JSONException
		{
			JSONArray jsonarray = new JSONArray();
			tempObj = new JSONObject();
			String url = "";
			switch(patient_type)
			{
				case "remote" :
					url = KolibriApp.domain + "/api/remote_patient/"+pat_id;
					break;
				default :
					url = KolibriApp.domain + "/api/patient/"+pat_id;
					break;
			}
			mHandler.sendEmptyMessage(69);
			// For remote cards the list lives under patient_custom_diseases.
			String oldArrayString = data.get(prefix+"custom_diseases");
			JSONArray oldArray;
			JSONObject obj1 = new JSONObject();
			obj1.put("code", obj[0]);
			obj1.put("description", obj[1]);
			// A "null" value means there is no list yet, so the first add starts from an empty
			// array.
			if (oldArrayString.equals("null")) oldArray = new JSONArray();
			else oldArray = new JSONArray(oldArrayString);
			switch (add_or_remove) {
				case 51:
					if (!diseasesForShow.containsKey(obj[0])) oldArray.put(obj1);
					break;
				case 52:
					for (int i = 0; i < oldArray.length(); i++) {
						// Matching compares whole JSON texts, so only a stored entry whose text
						// equals the pair built above is dropped.
						if (((JSONObject) oldArray.get(i)).toString().equals(obj1.toString())) {
							oldArray.remove(i);
						}
					}
					break;
			}
			// data changes before the request is sent, so the local copy holds the new list even
			// when the patch fails.
			data.put(prefix + "custom_diseases", oldArray.toString());
			tempObj.put(prefix + "custom_diseases", oldArray.toString());
			requestBody = tempObj.toString();

			Request<JSONObject> request = new JsonObjectRequest(Request.Method.PATCH, url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							response.toString();
							try {
								data.put("_etag", (String) response.get("_etag"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							flag_response = true;
							// obj carries the pair on to code 53.
							Message msg = mHandler.obtainMessage(53, obj);
							mHandler.sendMessage(msg);
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					flag_error = true;
					Log.e("VOLLEY", error.toString());
					String body ="";
					if(error.networkResponse!=null)
					{
						if(error.networkResponse.data!=null)
						{
							//get response body and parse with appropriate encoding
							try {
								body = new String( error.networkResponse.data,"UTF-8");
								Log.e("VOLLEY", body);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							switch (error.networkResponse.statusCode) {
								// 400 posts nothing here; 401, 406, 500 and 502 post 34.
								case 400:
									break;
								case 401:
									mHandler.sendEmptyMessage(34);
									break;
								case 406:
									mHandler.sendEmptyMessage(34);
									break;
								case 422:
									body = new String(error.networkResponse.data);
									break;
								case 502:
									mHandler.sendEmptyMessage(34);
									break;
								case 500:
									mHandler.sendEmptyMessage(34);
									break;
							}

						}
					}
				}
			})
			{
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
				public Map<String, String>  getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization","Bearer "+sharedPreferences.getString("token", ""));
					// Uses the _etag the previous patch of this record stored in data.
					headers.put("If-Match",data.get("_etag"));
					return headers;
				}
			};
			request.setShouldCache(false);
			request.setRetryPolicy(KolibriApp.retryPolicy);
			requestQueue.add(request);
		}

	/**
	 * Loads a string-array resource into the spinner with the platform's simple item and dropdown
	 * layouts, and returns the same spinner.
	 */
	public final Spinner setSpinnerAdapter(Spinner object, int list) {
		Spinner spinner = object;
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, list,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}
}
