/*
 * Main screen shown after login: it shows the account's free, bonus and failed test counts, plan,
 * test price and balance, and it decides whether a new test may start. onResume reads the "l"
 * preferences into offline and opens "Klbr" as sharedPreferences, and onClick uses both, so a
 * click is handled only after onResume has run. Before a test starts, the chosen patient's card
 * data is copied into "Klbr". onResume also posts a subscription notification with id 4161 and a
 * pending-tests notification with id 4162, and the upload menu item clears 4162.
 */
package com.solrolix.kolibri;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrolix.kolibri.UI.PinCodeUtils;

import java.util.LinkedHashMap;

/**
 * The activity listens for clicks itself, so both main buttons share the one onClick, which tells
 * them apart by view id.
 */
public class ActivityMainMenu extends AppCompatActivity implements View.OnClickListener {

	public Button testB, resultB;
	/**
	 * Opened on the "Klbr" file in onResume; onClick writes the patient's card fields here before
	 * starting a test.
	 */
	public SharedPreferences sharedPreferences;
	public Intent intent;
	public Context context;
	public TextView tests, costpertest, daysleft, balance;
	public ProgressBar testsPB;
	/**
	 * Holds whichever alert dialog was made last (reconnect, low balance or expired plan) so
	 * onDestroy can dismiss it.
	 */
	public AlertDialog dialog;
	public PendingIntent pendingIntent;
	public NotificationManager notificationManager;
	public Notification.Builder builder;
	public Resources res;
	/**
	 * The "l" preferences with account state (block, days_left, free_tests_left,
	 * bonus_measurement, balance, cost_per_test, currency), loaded again in each onResume.
	 */
	public SharedPreferences offline;
	public SharedPreferences.Editor sharedPrefEditor;
	/**
	 * Two separate fields: notoficationIntent opens the plans page and notificationIntent opens
	 * the send-tests screen.
	 */
	public Intent notoficationIntent, notificationIntent;

	/**
	 * Removes a posted notification by its id; the upload menu item calls it with 4162, the id
	 * onResume uses for the pending-tests notification.
	 */
	public static void clearNotification(Context contex,int id){
		NotificationManager notificationManager = (NotificationManager) contex.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmenu);
		context = getApplicationContext();

		// инициализация кнопок "Тест" и "Результаты"
		testB = (Button) findViewById(R.id.test);
		resultB = (Button) findViewById(R.id.results);

		testB.setOnClickListener(this);
		resultB.setOnClickListener(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        toolbar.setTitle(R.string.app_title);
        toolbar.setNavigationIcon(R.drawable.sign_black);
        // cам Toolbar заменяет ActionBar в активити и его нужно установить в качестве SupportActionBar

		setSupportActionBar(toolbar);

		failed_tests = (TextView)findViewById(R.id.failed_tests);
		tests = (TextView) findViewById(R.id.tests);
		testsPB = (ProgressBar) findViewById(R.id.testsPB);
		tarifniyplan = (TextView)findViewById(R.id.tarifniyplan);
		costpertest = (TextView) findViewById(R.id.costpertest);
		daysleft = (TextView)findViewById(R.id.daysleft);
		balance = (TextView)findViewById(R.id.balance);
	}

	@Override
	public void onDestroy() {
		// An open dialog is dismissed here so its window does not outlive the activity.
		if(dialog!=null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();

		switch (id) {
			case R.id.medicalcard: { // медкарта
				@SuppressWarnings("deprecation")
				SharedPreferences preferences = getSharedPreferences("l", MODE_PRIVATE);
				Intent intent = new Intent(ActivityMainMenu.this, ActivityMedicalCard.class);
				intent.putExtra("user_type", preferences.getInt("user_type", 0));
				intent.putExtra("pat_id", preferences.getInt("selfpatient", 0));

				startActivity(intent);

				return true;
			}
			case R.id.action_remote: {
				Intent intent = new Intent(ActivityMainMenu.this, ActivityQr.class);
				startActivity(intent);
				return true;
			}
			case R.id.action_logout: {
				// разавторизация
				SharedPreferences.Editor editor = getSharedPreferences("l", MODE_PRIVATE).edit();
				editor.putString("token", "");
				editor.putString("user_id", "");
				editor.putString("pwd", "");
				editor.putString("lgn", "");
				editor.commit();
				KolibriApp.logoutClean(this);

				Intent intent = new Intent(ActivityMainMenu.this, ActivityLogin.class);
				startActivity(intent);
				finish();

				return true;
			}
			case R.id.reconnect: // подключение
				// The current dialog is passed in and the returned one is kept, so onDestroy can
				// still dismiss whatever reconnect shows.
				dialog = ActivityMainMenuDoc.reconnect(ActivityMainMenu.this, dialog);
				return true;
			case R.id.action_settings: {
				Intent intent = new Intent(ActivityMainMenu.this, ActivitySettings.class);
				startActivity(intent);
				return true;
			}
			case R.id.system_settings: {
				Intent intent = new Intent(ActivityMainMenu.this, ActivitySystemSettingsUser.class);
				startActivity(intent);
				return true;
			}
			case R.id.subsc: {
				Intent intent3 = new Intent(Intent.ACTION_VIEW);
				intent3.setData(Uri.parse(KolibriApp.domain+"/main/plans/"));
				startActivity(intent3);
				return true;
			}
			case R.id.toSite: {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(KolibriApp.domain));
				startActivity(intent);
				return true;
			}
			case R.id.upload: { // выгрузка недавних измерений
				Intent intent = new Intent(ActivityMainMenu.this, ActivitySendTests.class);
				startActivity(intent);
				// The pending-tests notification (4162) is cleared because the user is now opening
				// the upload screen it points to.
				clearNotification(context, 4162);
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Both fields are set in onCreate and filled in with text on every onResume.
	 */
	public TextView tarifniyplan;
	public TextView failed_tests;
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.test) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, String> activePatientData = (LinkedHashMap<String, String>) (((LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) ActivityMedicalCard.LoadPatients(context).get(getSharedPreferences("l",
					MODE_PRIVATE).getInt("selfpatient", 0)))).get("data"));
			// sharedPreferences is only assigned in onResume, which always runs before the user
			// can click.
			sharedPrefEditor = sharedPreferences.edit();
			sharedPrefEditor.putString("vozrast", (String) ActivityMedicalCard.getFromBase(3, "age", activePatientData));
			sharedPrefEditor.putString("ves", (String) ActivityMedicalCard.getFromBase(3, "weight", activePatientData));
			sharedPrefEditor.putString("rost", (String) ActivityMedicalCard.getFromBase(3, "height", activePatientData));
			sharedPrefEditor.putString("pol", (String) ActivityMedicalCard.getFromBase(3, "sex", activePatientData));
			sharedPrefEditor.putString("nation", (String) ActivityMedicalCard.getFromBase(3, "race", activePatientData));
			sharedPrefEditor.putString("weight_unit", (String) ActivityMedicalCard.getFromBase(3, "weight_unit", activePatientData));
			sharedPrefEditor.putString("height_unit", (String) ActivityMedicalCard.getFromBase(3, "height_unit", activePatientData));
			// Integer and boolean values are unboxed by the casts and turned into strings, so a
			// null or a value of another type throws here.
			sharedPrefEditor.putString("diabetes", "" + (int) ActivityMedicalCard.getFromBase(1, "diabetes", activePatientData));
			sharedPrefEditor.putString("blood_type", "" + (int) ActivityMedicalCard.getFromBase(1, "blood_type", activePatientData));
			sharedPrefEditor.putString("rh_factor", "" + (int) ActivityMedicalCard.getFromBase(1, "rh_factor", activePatientData));
			sharedPrefEditor.putString("smoking", "" + (boolean) ActivityMedicalCard.getFromBase(2, "smoking", activePatientData));
			sharedPrefEditor.putString("drugs", "" + (boolean) ActivityMedicalCard.getFromBase(2, "drugs", activePatientData));
			sharedPrefEditor.commit();
			// A blocked account never reaches the test; it only gets the toast at the end.
			if (!offline.getBoolean("block", false)){

				// A test needs at least one day left on the plan; 0 or less shows the expired-plan
				// dialog instead.
				if (offline.getInt("days_left",0)>0){
					// Both counts are read and compared; only when free tests and bonus tests are
					// both 0 does the balance decide.
					if (offline.getInt("free_tests_left", 0) == 0
							&
							offline.getInt("bonus_measurement", 0) == 0
					){
						// The stored strings are parsed as doubles; for example balance "5.0" and
						// cost "0.01" start the test, while missing values give 0.0 < 0.01 and
						// show the low-balance dialog. A non-numeric string makes parseDouble
						// throw NumberFormatException.
						if(Double.parseDouble(offline.getString("balance","0.0")) >= Double.parseDouble(offline.getString("cost_per_test","0.01"))){
							intent = new Intent(ActivityMainMenu.this, ActivityTest.class);
							startActivity(intent);
							finish();
						}else{
							AlertDialog.Builder adb = new AlertDialog.Builder(ActivityMainMenu.this);
							LayoutInflater adbInflater = getLayoutInflater();
							View eulaLayout = adbInflater.inflate(R.layout.dialog_somnenie, null);
							adb.setView(eulaLayout);
							adb.setMessage(R.string.balance_low_message);
							adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

								} });

							// The check button sends the user back to the login screen, which
							// reloads the account state.
							adb.setNeutralButton(R.string.check, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									Intent intent = new Intent(ActivityMainMenu.this, ActivityLogin.class);

									startActivity(intent);

									finish();
								} });

							// Opens the balance top-up page in a browser and closes this screen.
							adb.setNegativeButton(R.string.REPLENISH, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(KolibriApp.domain+"/main/balance/replenishment"));
									startActivity(intent);
									dialog.cancel();
									finish();
								} } );
							dialog = adb.create();
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								} });
							dialog.show();
						}
					}
					else {
						// With a free or bonus test still left, the test starts whatever the
						// balance is.
						intent = new Intent(ActivityMainMenu.this, ActivityTest.class);
						startActivity(intent);
						finish();
					}
				}
				else {
					AlertDialog.Builder adb = new AlertDialog.Builder(ActivityMainMenu.this);
					LayoutInflater adbInflater = getLayoutInflater();
					View eulaLayout = adbInflater.inflate(R.layout.dialog_somnenie, null);
					adb.setView(eulaLayout);
					adb.setMessage(getString(R.string.sub_expired_message));
					adb.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					adb.setPositiveButton(getString(R.string.purchase), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(KolibriApp.domain+"/main/plans/"));
							startActivity(intent);

							dialog.cancel();

							finish();
						}
					} );
					// Refresh goes through login again so days_left is loaded anew.
					adb.setNeutralButton(getString(R.string.refresh), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(ActivityMainMenu.this, ActivityLogin.class);

							startActivity(intent);

							dialog.cancel();

							finish();
						}
					} );
					dialog = adb.create();
					dialog.show();
				}

			}else{
				Toast.makeText(ActivityMainMenu.this,R.string.blocked_account_message,Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.results) {
			intent = new Intent(ActivityMainMenu.this, ActivityTestArchive.class);
			// ID пациента
			getSharedPreferences("l", MODE_PRIVATE).edit().putInt("pat_id", 1).commit(); // по дефолту 1
			getSharedPreferences("l", MODE_PRIVATE).edit().putBoolean("remoteflag", false).commit(); // по дефолту локальные тесты

			startActivity(intent);
			finish();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Paired with activityResumed in onResume so KolibriApp can tell whether this screen is in
		// front.
		KolibriApp.activityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();

		KolibriApp.activityResumed();
		// Checks for biometric or PIN access on each return to this screen.
		PinCodeUtils.biometricAccess(ActivityMainMenu.this);
		if(KolibriApp.settingsLocaleFlag){
			// The flag is cleared before recreate so the new instance's onResume does not recreate
			// again.
			KolibriApp.settingsLocaleFlag = false;
			recreate();
		}
		offline = getSharedPreferences("l", MODE_PRIVATE);

		boolean isBlocked = (offline.getBoolean("block", false));

		// Must run before the text below is built, since KolibriApp.costTest and
		// KolibriApp.ballance are read from it.
		KolibriApp.calculatePrices(offline);
		StringBuilder sb_tests = new StringBuilder();
		// Builds text such as "TESTS 2 | 5 BONUSES 1": free tests left, daily free tests, bonus
		// tests.
		sb_tests.append(getString(R.string.TESTS))                                              .append(" ");
		sb_tests.append(offline.getInt("free_tests_left",0))                                    .append(" | ");//остаток бесплатных за день
		sb_tests.append(offline.getInt("free_tests",0))                                         .append(" ");//всего бесплатных за день с ежедневной выдачей
		sb_tests.append(getString(R.string.BONUSES))                                            .append(" ");//всего бонусных тестов
		sb_tests.append(offline.getInt("bonus_measurement",0));

	 tests.setText(sb_tests.toString());
	failed_tests.setText(getString(R.string.failed_today) +offline.getInt("failed_tests",0));
		// The bar's maximum is the daily free count and its progress the count left; 2 left of 5
		// fills 40%.
		testsPB.setMax(offline.getInt("free_tests",0));
		testsPB.setProgress(offline.getInt("free_tests_left",0));

		tarifniyplan.setText(
				getResources().getText(R.string.CURRENT_PLAN)+" "+
						offline.getString("plan_name","-")+" ("+offline.getInt("days_left",0)+
						getResources().getText(R.string.DAYS_LEFT) +")"
		);
		costpertest.setText(
						getResources().getText(R.string.TEST_PRICE) + " "+
						KolibriApp.costTest+" "+
						offline.getString("currency","")
						);
		daysleft.setVisibility(View.GONE);
		balance.setText(
				getString(R.string.BALANCE)+ " "+
						KolibriApp.ballance + " "+
						offline.getString("currency","*||*")
		);

		// The "Klbr" file that onClick later writes patient data into.
		sharedPreferences = getSharedPreferences("Klbr", MODE_PRIVATE);

		// The button is disabled here, and onClick also checks the block flag.
		if(isBlocked){
			testB.setEnabled(false);
			Toast.makeText(this,R.string.blocked_account_toast,Toast.LENGTH_LONG).show();
		}
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without the BLUETOOTH_CONNECT permission the app asks for it; only once it is granted is
		// the adapter switched on if it is off.
		if(ContextCompat.checkSelfPermission(ActivityMainMenu.this, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED){
			KolibriApp.bluetoothUtils.requestBtConnectPermission(ActivityMainMenu.this);
		}else {
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}

		// Days left decide what is shown: 0 or less shows the expired dialog, 1 to 5 posts a
		// notification, 6 or more shows nothing.
		if ((offline.getInt("days_left",0) <= 0)) {
			daysleft.setTextColor(getResources().getColor(R.color.Red));

			AlertDialog.Builder adb = new AlertDialog.Builder(ActivityMainMenu.this);
			LayoutInflater adbInflater = getLayoutInflater();
			View eulaLayout = adbInflater.inflate(R.layout.dialog_somnenie, null);
			adb.setView(eulaLayout);
			adb.setMessage(R.string.sub_expired_message);
			adb.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			adb.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(KolibriApp.domain+"/main/plans/"));
					startActivity(intent);

					dialog.cancel();

					finish();
				}
			} );
			dialog = adb.create();
			dialog.show();


		} else if (offline.getInt("days_left",0) < 6) {

			// создаем notification о скором окончании подписки
			notoficationIntent = new Intent(Intent.ACTION_VIEW);
			notoficationIntent.setData(Uri.parse(KolibriApp.domain+"/main/plans/"));
			// FLAG_IMMUTABLE marks the PendingIntent as unchangeable, which newer Android versions
			// require for every PendingIntent.
			pendingIntent = PendingIntent.getActivity(context, 0,
					notoficationIntent, PendingIntent.FLAG_IMMUTABLE);

			res = context.getResources();
			builder = new Notification.Builder(context);

			builder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.icon)
					.setContentTitle(getString(R.string.sub_expired_notification_title))// Заголовок уведомления
					.setContentText(getString(R.string.sub_expired_notification_text))
					.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
					.setTicker(getString(R.string.sub_expired_notification_title))// Текст/иконка, который отобразится в строке
					// состояния
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true);// закрыть уведом по нажатию

			notificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			String NOTIFICATION_CHANNEL_ID = "140687";
			// Both notifications use channel "140687"; creating a channel that already exists does
			// not change its importance.
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"NOTIFICATION_CHANNEL_NAME",
					NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{200});
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);


			// Id 4161 belongs to the subscription notice, so a new post replaces the old one and
			// does not stack.
			notificationManager.notify(4161, builder.build());

	}

		// Posts the pending-tests notice only when ecgCounter is 2 or more; a value of 0 or 1
		// posts nothing.
		if (sharedPreferences.getInt("ecgCounter", 0) > 1) {

			notificationIntent = new Intent(ActivityMainMenu.this, ActivitySendTests.class);
			// Tapping the notice opens the send-tests screen in a new task with the old activities
			// cleared.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pendingIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_IMMUTABLE);

			res = context.getResources();
			builder = new Notification.Builder(context);

			builder.setContentIntent(pendingIntent)
							.setSmallIcon(R.mipmap.icon)
							.setContentTitle(getString(R.string.notification_prev_tests))// Заголовок
							// уведомления
							.setContentText(getString(R.string.notification_prev_tests_text))
							.setLargeIcon(
									BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
							.setTicker(getString(R.string.notification_prev_tests))// Текст/иконка, который отобразится в строке
							// состояния
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true);// закрыть уведом по нажатию

			notificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			String NOTIFICATION_CHANNEL_ID = "140687";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					"NOTIFICATION_CHANNEL_NAME",
					NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{200});

			builder.setChannelId(NOTIFICATION_CHANNEL_ID);

			notificationManager.createNotificationChannel(notificationChannel);

			// Id 4162 is the one clearNotification removes when the upload menu item is chosen.
			notificationManager.notify(4162, builder.build());
	}
	}

}
