/*
 * The doctor's main menu screen. Three buttons open the patient, remote-patient and staff lists,
 * and each one finishes this activity. On every resume, values from the "l" and "Klbr" preference
 * files fill the toolbar and the subscription views. Depending on how many days remain, the screen
 * also shows an expiry dialog or posts a notification, and a pending-tests count can post a second
 * notification. The options menu opens web pages and settings, uploads, reconnects or logs out.
 * The shared dialog field holds whichever dialog this screen last created, and onDestroy dismisses
 * it.
 */
package com.solrolix.kolibri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrolix.kolibri.UI.PinCodeUtils;

public class ActivityMainMenuDoc extends AppCompatActivity {
    public NotificationManager notificationManager;
    /**
     * Both notifications in onResume register their channel under this one id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "140687";
    public Notification.Builder builder;

    /**
     * Holds either the wait dialog from reconnect or the subscription-expired dialog, whichever
     * was created last, so that onDestroy can dismiss it.
     */
    public AlertDialog dialog;
    public TextView docdata;
    public SharedPreferences sharedPreferences;
    public Toolbar toolbar;
    public TextView tests, staffT, patientsT, costpertest, costperpatient, costperstaff, tarifniyplan, daysleft;
    public ProgressBar testsPB, staffPB, patientsPB;
    public PendingIntent pendingIntent;
    public Resources res;
    public Intent notoficationIntent;
    public Intent notificationIntent;

    /**
     * Shows a wait dialog, starts ActivityLogin and finishes the caller. The context must be an
     * Activity, or the cast throws ClassCastException. The incoming dialog value is overwritten,
     * so callers must store the returned dialog.
     */
    public static AlertDialog reconnect(Context context, AlertDialog dialog) {
        dialog = ActivityAddStaff.showWaitDialog(context);
        context.startActivity(new Intent(context, ActivityLogin.class));
        ((Activity) context).finish();
        return dialog;
    }

    public Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_doc);
        // The application context, not the activity, is used for the PendingIntents, the
        // Notification.Builders and clearNotification.
        context = getApplicationContext();
        Button PatientList = findViewById(R.id.patientList);
        Button RemotePatientList = findViewById(R.id.remotePatientList);
        Button StaffList = findViewById(R.id.staffList);

        toolbar = findViewById(R.id.toolbar1);

        toolbar.setTitle(getString(R.string.app_title));
        toolbar.setNavigationIcon(R.drawable.sign_black);
        setSupportActionBar(toolbar);

        PatientList.setOnClickListener(view -> {
            Intent intent = new Intent(ActivityMainMenuDoc.this, ActivityPatientList.class);
            startActivity(intent);
            ActivityMainMenuDoc.this.finish();
        });
        RemotePatientList.setOnClickListener(view -> {
            Intent intent = new Intent(ActivityMainMenuDoc.this, ActivityRemoteList.class);
            startActivity(intent);
            ActivityMainMenuDoc.this.finish();
        });
        StaffList.setOnClickListener(view -> {
            Intent intent = new Intent(ActivityMainMenuDoc.this, ActivityStaffList.class);
            startActivity(intent);
            ActivityMainMenuDoc.this.finish();
        });

        docdata = findViewById(R.id.docdata);
        // The "l" file holds the login fields cleared on logout and the subscription counters read
        // in onResume.
        sharedPreferences = getSharedPreferences("l", Context.MODE_PRIVATE);

        staffT = findViewById(R.id.staff);
        patientsT = findViewById(R.id.patients);
        tests = findViewById(R.id.tests);
        staffPB = findViewById(R.id.staffPB);
        patientsPB = findViewById(R.id.patientsPB);
        testsPB = findViewById(R.id.testsPB);
        costpertest = findViewById(R.id.costpertest);
        costperpatient = findViewById(R.id.costperpatient);
        costperstaff = findViewById(R.id.costperstaff);
        tarifniyplan = findViewById(R.id.tarifniyplan);
        daysleft = findViewById(R.id.daysleft);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on only when BLUETOOTH_CONNECT is already granted, because
        // enable() needs that permission. Otherwise the permission is requested and the adapter is
        // left as it is.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            BluetoothUtils.requestBtConnectPermission(ActivityMainMenuDoc.this);
        } else {
            if (btAdapter != null && !btAdapter.isEnabled()) btAdapter.enable();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here stops a showing dialog from outliving its window when the activity is
        // destroyed.
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenudoc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.subsc:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KolibriApp.domain + "/main/plans/"));
                startActivity(browserIntent);
                return true;
            case R.id.toSite:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KolibriApp.domain));
                startActivity(browserIntent);
                return true;
            case R.id.system_settings:
                startActivity(new Intent(this, ActivitySystemSettings.class));
                return true;
            // Notification 4163 is the pending-tests notice posted in onResume, so opening the
            // upload screen removes it.
            case R.id.upload:
                startActivity(new Intent(this, ActivitySendTests.class));
                ActivityMainMenu.clearNotification(context, 4163);
                finish();
                return true;
            case R.id.profile_settings:
                startActivity(new Intent(this, ActivityProifileSettings.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, ActivitySettings.class));
                return true;
            case R.id.reconnect:
                dialog = reconnect(this, dialog);
                return true;
            case R.id.action_logout:
                // commit() writes synchronously, so the blanked token, user id, password and login
                // are stored before the login screen starts.
                SharedPreferences.Editor editor = getSharedPreferences("l", MODE_PRIVATE).edit();
                editor.putString("token", "");
                editor.putString("user_id", "");
                editor.putString("pwd", "");
                editor.putString("lgn", "");
                editor.commit();
                KolibriApp.logoutClean(this);
                startActivity(new Intent(this, ActivityLogin.class));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        KolibriApp.activityPaused();//On Pause notify the Application
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
        PinCodeUtils.biometricAccess(ActivityMainMenuDoc.this);
        PinCodeUtils.biometricAccess(ActivityMainMenuDoc.this);
        // The flag is cleared before recreate(), so the new instance does not recreate again.
        // recreate() only schedules the restart, so the rest of this method still runs on the
        // current instance.
        if (KolibriApp.settingsLocaleFlag) {
            KolibriApp.settingsLocaleFlag = false;
            recreate();
        }

        toolbar.setTitle(sharedPreferences.getString("full_name", "noName"));

        // user_type chooses the layout. The value 3 fills every subscription view, 4 shows only
        // the name and the count of successful tests in docdata, and any other value leaves the
        // views as inflated.
        int subscription = sharedPreferences.getInt("user_type", 0);
        switch (subscription) {
            case 3: {

                // Runs before KolibriApp.costTest, costPatient and costStaff are read for the
                // price lines below.
                KolibriApp.calculatePrices(sharedPreferences);

                // The text reads "left | total" plus bonuses, and the bar has max free_tests and
                // progress free_tests_left. For example, 3 left of 10 fills the bar 30 percent.
                tests.setText(getString(R.string.TESTS) + " " +
                        (sharedPreferences.getInt("free_tests_left", 0)) + " | " + sharedPreferences.getInt("free_tests", 0) + " "
                        + getString(R.string.BONUSES) + " " + sharedPreferences.getInt("bonus_measurement", 0));
                testsPB.setMax(sharedPreferences.getInt("free_tests", 0));
                testsPB.setProgress(sharedPreferences.getInt("free_tests_left", 0));


                patientsT.setText(getString(R.string.SELF_PATIENTS) + " " +
                        (sharedPreferences.getInt("exist_patient", 0)) + " | " + sharedPreferences.getInt("free_patients", 0) + " "
                        + getString(R.string.BONUSES) + " " + sharedPreferences.getInt("bonus_patient", 0));

                // The bar shows free slots rather than the existing count printed above. With
                // free_patients 5 and exist_patient 7, the result is -2, which is clamped to 0,
                // giving an empty bar.
                int patients = sharedPreferences.getInt("free_patients", 0) - sharedPreferences.getInt("exist_patient", 0);
                if (patients < 0) patients = 0;

                patientsPB.setMax(sharedPreferences.getInt("free_patients", 0));
                patientsPB.setProgress(patients);



                staffT.setText(getString(R.string.STAFF) + " " +
                        (sharedPreferences.getInt("free_staff_left", 0)) + " | " + sharedPreferences.getInt("free_staff", 0) + " "
                        + getString(R.string.BONUSES) + " " + sharedPreferences.getInt("bonus_staff", 0));

                // Here the progress is free_staff minus free_staff_left, clamped at zero. For
                // example, 4 and 1 give progress 3 of 4.
                int staff_left = sharedPreferences.getInt("free_staff", 0) - sharedPreferences.getInt("free_staff_left", 0);
                if (staff_left < 0) staff_left = 0;
                 staffPB.setMax(sharedPreferences.getInt("free_staff", 0));
                staffPB.setProgress(staff_left);

                // The days count is joined straight to the DAYS_LEFT text with no space, and a
                // missing plan name shows as "-".
                tarifniyplan.setText(getResources().getText(R.string.CURRENT_PLAN) + " " +
                        sharedPreferences.getString("plan_name", "-") + " ("
                        + sharedPreferences.getInt("days_left", 0) + getResources().getText(R.string.DAYS_LEFT) + ")");

                costpertest.setText(getResources().getText(R.string.TEST_PRICE) + " " + KolibriApp.costTest + " " + sharedPreferences.getString("currency", ""));
                costperpatient.setText(getResources().getText(R.string.SELF_PATIENT_PRICE) + " " + KolibriApp.costPatient + " " + sharedPreferences.getString("currency", ""));
                costperstaff.setText(getResources().getText(R.string.STAFF_PRICE) + " " + KolibriApp.costStaff + " " + sharedPreferences.getString("currency", ""));

                daysleft.setVisibility(View.GONE);
                // Shows the balance held in KolibriApp.ballance with the stored currency string
                // appended.
                docdata.setText(getString(R.string.BALANCE) + " "+KolibriApp.ballance+" " + sharedPreferences.getString("currency","*||*"));
                // Zero or negative days shows a three-button dialog. Cancel only closes it.
                // Purchase opens the plans page and finishes the activity. Refresh restarts
                // ActivityLogin and finishes the activity.
                if (sharedPreferences.getInt("days_left", 0) <= 0) {
                    daysleft.setTextColor(getResources().getColor(R.color.Red));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = this.getLayoutInflater();
                    View view = inflater.inflate(R.layout.dialog_somnenie,null);
                    builder.setView(view);
                    builder.setMessage(getString(R.string.sub_expired_message));
                    builder.setNegativeButton(getString(R.string.CANCEL), new ActivityMainMenuDocCancelListener());
                    builder.setPositiveButton(getString(R.string.purchase), (dialog, id) -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KolibriApp.domain + "/main/plans/"));
                        startActivity(browserIntent);
                        dialog.cancel();
                        finish();
                    });
                    builder.setNeutralButton(getString(R.string.refresh),
                            (dialog, id) -> {
                                startActivity(new Intent(this, ActivityLogin.class));
                                dialog.cancel();
                                finish();
                            });
                    // The dialog is kept in the field so that onDestroy can dismiss it. A new one
                    // is built on every resume while days_left stays at or below zero.
                    dialog = builder.create();
                    dialog.show();

                } else if (sharedPreferences.getInt("days_left", 0) < 6) {
                    notoficationIntent = new Intent(Intent.ACTION_VIEW);
                    notoficationIntent.setData(Uri.parse(KolibriApp.domain + "/main/plans/"));

                    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
                    // Both PendingIntents use request code 0, but they wrap different intents (one
                    // has a browser action, the other an explicit component), so they do not
                    // replace each other.
                    pendingIntent = PendingIntent.getActivity(context, 0, notoficationIntent, PendingIntent.FLAG_IMMUTABLE);
                    res = context.getResources();
                    builder = new Notification.Builder(context);

                    builder.setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.icon)
                            .setContentTitle(getString(R.string.sub_expired_notification_title))
                            .setContentText(getString(R.string.sub_expired_notification_text))
                            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
                            .setTicker(getString(R.string.sub_expired_notification_title))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);
                    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // A channel's lights and vibration take effect only when the channel is first
                    // created. Creating it again with the same id keeps the existing settings.
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 100, 100});

                    // Without a channel id, notifications are not shown on Android 8 and later.
                    builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(4161, builder.build());
                }




                // ecgCounter is read from the separate "Klbr" file. A value of 2 or more posts
                // notification 4163, which the upload menu item clears.
                SharedPreferences prefs = getSharedPreferences("Klbr", MODE_PRIVATE);
                int ecgCounterNum = prefs.getInt("ecgCounter", 0);
                if (ecgCounterNum>1) {
                    notificationIntent = new Intent(this, ActivitySendTests.class);
                    // Tapping the notification clears the app's current task and starts
                    // ActivitySendTests as its new root.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

                    res = context.getResources();
                    builder = new Notification.Builder(context);

                    builder.setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.icon)
                            .setContentTitle(getString(R.string.notification_prev_tests))
                            .setContentText(getString(R.string.notification_prev_tests_text))
                            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
                            .setTicker(getString(R.string.notification_prev_tests))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);

                    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{200});

                    builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(4163, builder.build());
                }

                break;
            }
            // This is the last case, so the missing break has no effect. The other subscription
            // views keep their layout defaults.
            case 4: {
                docdata.setText(sharedPreferences.getString("full_name", "noName") + "\n" +
                        getString(R.string.successfull_tests_today)
                        + " " + sharedPreferences.getInt("successful_test", 0));
            }
        }
    }
}
