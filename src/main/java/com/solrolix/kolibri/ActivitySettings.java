/*
 * Builds the app's settings screen from a preference XML resource, mirroring each checkbox into
 * one of two named SharedPreferences files ("Klbr" or "l") instead of relying on the framework's
 * own storage. onCreate reads the launch extras, loads the saved states into the checkboxes, then
 * attaches a listener to each preference. Those listeners cover the server domain, the language,
 * biometric login and an FTP configuration dialog. The FTP test runs on a background thread and
 * reports to the UI only through numbered messages to a Handler created at the end of onCreate.
 * Back navigation returns to the login, sign-up or forgot-password screen chosen by the "stflg"
 * launch extra.
 */
package com.solrolix.kolibri;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import com.solrolix.kolibri.Network.MyFtpClient;
import com.yariksoffice.lingver.Lingver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ActivitySettings extends PreferenceActivity {

    /**
     * Taken from the "stflg" extra in onCreate (0 when absent) and read again in onBackPressed to
     * decide which screen follows this one.
     */
    public int settingsIntentFlag = 0;
    public Preference ver, privacy, ftps;
    public EditTextPreference domain;
    public ListPreference langlist;
    public CheckBoxPreference devMode, acoustic_noise, ecgfiltering, minutes, show_results_by_color,enable_noise_check, autoSend;
    public CheckBoxPreference EnterGlucose, fingerprint;
    /**
     * shareprefs is the "Klbr" file and sprefs the "l" file; edit writes to sprefs and editor to
     * shareprefs, so a key must use the pair that matches the file it is read from.
     */
    public SharedPreferences shareprefs, sprefs;
    public SharedPreferences.Editor edit, editor;
    public Intent intentbt, intentwifi;
    public Context actContext;
    /**
     * Tap budget for the FTP delete button; it is a field, so a partial countdown carries over
     * between openings of the dialog and is reset to 3 only after a delete.
     */
    public int ftp_delete_setting_counter = 3;
    /**
     * Version-entry tap count; nothing in this class resets it, so after the eleventh tap every
     * further tap opens the validation screen again.
     */
    public int v_long_clicks = 0;
    /**
     * Assigned only at the end of onCreate; the listeners that use it run later, on user clicks,
     * by which time it is set.
     */
    public Handler handler;
    public AlertDialog dialog;
    public ProgressBar dialog_pg;
    public Button ftp_test;
    public ImageButton ftp_delete_settings;
    public View v;

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity, and the switch only adds which
        // screen opens next; a flag outside 0–3 opens nothing.
        super.onBackPressed();
        switch (settingsIntentFlag) {
            case 0:
                finish();
                break;
            case 1:
                startActivity(new Intent(this, ActivityLogin.class));
                finish();
                break;
            case 2:
                startActivity(new Intent(this, ActivitySignUp.class));
                finish();
                break;
            case 3:
                startActivity(new Intent(this, ActivityForgotPassword.class));
                finish();
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before any findPreference call below, or those lookups
        // return null and the casts and setChecked calls fail.
        addPreferencesFromResource(R.xml.preferences);

        actContext = getApplicationContext();

        Intent collectionIntent = getIntent();
        settingsIntentFlag = collectionIntent.getIntExtra("stflg", 0);
        int pat_id = collectionIntent.getIntExtra("pat_id", 0);
        String pat_name = collectionIntent.getStringExtra("pat_name");
        String pat_gender = collectionIntent.getStringExtra("pat_gender");
        String pat_age = collectionIntent.getStringExtra("pat_age");

        shareprefs = getSharedPreferences("Klbr", Context.MODE_PRIVATE);
        sprefs = getSharedPreferences("l", Context.MODE_PRIVATE);
        edit = sprefs.edit();
        editor = shareprefs.edit();

        ver = findPreference("ver");
        privacy = findPreference("privacy");
        domain = (EditTextPreference)findPreference("domain");
        fingerprint = (CheckBoxPreference)findPreference("bio_auth");
        ftps = findPreference("ftps");
        langlist = (ListPreference) findPreference("lang");
        Preference checkbt = findPreference("checkbt");
        Preference checkwifi = findPreference("checkwifi");
        devMode=(CheckBoxPreference) findPreference("dev");
        acoustic_noise= (CheckBoxPreference) findPreference("acoustic_noise");
        ecgfiltering= (CheckBoxPreference) findPreference("ecgfiltering");
        minutes= (CheckBoxPreference) findPreference("minutes");
        show_results_by_color = (CheckBoxPreference) findPreference("show_results_by_color");
        enable_noise_check = (CheckBoxPreference) findPreference("enable_noise_check");
        autoSend = (CheckBoxPreference) findPreference("autoSend");
        EnterGlucose = (CheckBoxPreference) findPreference("EnterGlucose");


        // Checkbox states come from the named files, each with its own default (for example
        // acoustic_noise and ecgfiltering default to on, dev and minutes to off), so what the
        // screen shows matches what the rest of the app reads.
        acoustic_noise.setChecked(shareprefs.getBoolean("acoustic_noise",true));
        devMode.setChecked(shareprefs.getBoolean("dev", false));
        minutes.setChecked(shareprefs.getBoolean("minutes",false));
        ecgfiltering.setChecked(shareprefs.getBoolean("ecgfiltering",true));
        autoSend.setChecked(shareprefs.getBoolean("autoSend",true));
        EnterGlucose.setChecked(sprefs.getBoolean("EnterGlucose",false));
        enable_noise_check.setChecked(shareprefs.getBoolean("enable_noise_check", true));
        fingerprint.setChecked(sprefs.getBoolean("bio_auth", false));


        intentbt = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intentwifi = new Intent(Settings.ACTION_WIFI_SETTINGS );

        // Unlike the other checkboxes, this listener returns true, so the framework also applies
        // the new state to the checkbox itself.
        acoustic_noise.setOnPreferenceChangeListener((preference, newValue) -> {
            editor.putBoolean("acoustic_noise", (Boolean) newValue);
            editor.commit();
            return true;
        });


        // More than ten taps on the version entry open the validation mode
        ver.setOnPreferenceClickListener(preference -> {
            v_long_clicks++;
            if(v_long_clicks > 10)
            {
				Intent intent = new Intent(ActivitySettings.this, ActivityTest.class);
				intent.putExtra("validationMode", true);
				startActivity(intent);
            }
            return false;
        });

        // Opens the privacy policy address held in KolibriApp in whichever app handles ACTION_VIEW
        // for that URI.
        privacy.setOnPreferenceClickListener(preference -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(KolibriApp.privacyURL));
            startActivity(browserIntent);
            return false;
        });

        // The new code is saved and handed to Lingver, and KolibriApp.settingsLocaleFlag is raised
        // for other screens; recreate() then rebuilds this screen so its strings load in the new
        // locale.
        langlist.setOnPreferenceChangeListener((preference, newValue) -> {
            editor.putString("lang", (String) newValue);
            editor.commit();
            KolibriApp.settingsLocaleFlag = true;
            // new locale

            Lingver.getInstance().setLocale(actContext, "" + newValue);
            recreate();
            return true;
        });

        domain.setOnPreferenceClickListener(preference -> {
            if (shareprefs.contains("domain")) {
                if (!shareprefs.getString("domain", "").equals("")) {
                    domain.getEditText().setText(shareprefs.getString("domain", KolibriApp.default_domain));
                } else {
                    domain.getEditText().setText("https://");
                }
            } else {
                domain.getEditText().setText(KolibriApp.default_domain);
            }
            return true;
        });

        domain.setOnPreferenceChangeListener((preference, newValue) -> {
            String checkStr = (String) newValue;
            if (!checkStr.contains("https://") && !checkStr.equals("")) {
                if (checkStr.contains("http://")) {
                    Toast.makeText(ActivitySettings.this, getString(R.string.http_not_allow), Toast.LENGTH_LONG).show();
                }
                return false;
            } else {
                // An accepted domain invalidates the session: the token, user id, password and
                // login are blanked in "l", KolibriApp.logoutClean runs, and the login screen
                // opens with CLEAR_TOP before this screen finishes.
                KolibriApp.setDomain(checkStr, getApplicationContext());
                SharedPreferences.Editor edit = getSharedPreferences("l", Context.MODE_PRIVATE).edit();
                edit.putString("token", "");
                edit.putString("user_id", "");
                edit.putString("pwd", "");
                edit.putString("lgn", "");
                edit.commit();
                KolibriApp.logoutClean(ActivitySettings.this);
                Intent intent = new Intent(ActivitySettings.this, ActivityLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            return true;
        });

        // Each click inflates a new dialog view and replaces the shared view fields, so the
        // Handler always updates the most recently opened dialog.
        ftps.setOnPreferenceClickListener(preference -> {
            AlertDialog.Builder ftp_configure_dialog = new AlertDialog.Builder(ActivitySettings.this);
            v = LayoutInflater.from(ActivitySettings.this).inflate(R.layout.dialog_ftp, null);

            dialog_pg = v.findViewById(R.id.ftp_test_progress);
            ftp_test = v.findViewById(R.id.ftp_test);
            ftp_delete_settings = v.findViewById(R.id.ftp_delete_settings);
            EditText hostnameEt = v.findViewById(R.id.ftp_hostname_et);
            EditText portEt = v.findViewById(R.id.ftp_host_port_et);
            EditText usernameEt = v.findViewById(R.id.ftp_username_et);
            EditText passwordEt = v.findViewById(R.id.ftp_password_et);

            // A non-empty "ftps" string in "l" is decoded by FtpSettings to prefill the four
            // fields; with an empty string the fields stay blank.
            String currentSettings = actContext.getSharedPreferences("l", Context.MODE_PRIVATE).getString("ftps", "");
            if (!currentSettings.equals("")) {
                MyFtpClient.FtpSettings ftpSettings = new MyFtpClient.FtpSettings(currentSettings);
                hostnameEt.setText(ftpSettings.getHostname());
                portEt.setText("" + ftpSettings.getPort());
                usernameEt.setText(ftpSettings.getUsername());
                passwordEt.setText(ftpSettings.getPassword());
            }

            ftp_configure_dialog.setView(v);
            ftp_test.setOnClickListener(view -> {
                // checkFtpSettingsInput gates the test; when it fails, only a toast is shown and
                // no thread starts.
                if (MyFtpClient.checkFtpSettingsInput(hostnameEt, portEt, usernameEt, passwordEt)) {
                    // The network test runs off the UI thread, and every view change goes through
                    // handler messages, which run on the thread that created the Handler in
                    // onCreate.
                    new Thread(new Runnable() {
                        public void run() {
                            // Message 3 shows the progress bar, hides both buttons and makes the
                            // dialog non-cancelable until message 1 or 2 arrives.
                            handler.sendEmptyMessage(3);
                            String stringFtpSettings = MyFtpClient.encodeFTPSettings(
                                    hostnameEt,
                                    portEt,
                                    usernameEt,
                                    passwordEt);

                            MyFtpClient.FtpSettings ftpSettings = new MyFtpClient.FtpSettings(stringFtpSettings);
                            try {
                                // The stored login ("no_data" if absent) is passed to the upload
                                // alongside the file.
                                String lgn = actContext.getSharedPreferences("l", Context.MODE_PRIVATE).getString("lgn", "no_data");

                                // A small test file with fixed text is written to the app's files
                                // directory, replacing any earlier copy, as the payload for
                                // uploadTestSSH.
                                File testFile = new File(actContext.getFilesDir(), "test.txt");
                                if (testFile.exists()) {
                                    testFile.delete();
                                }
                                FileOutputStream testFileOs = new FileOutputStream(testFile);
                                testFileOs.write("HELLO SSH!".getBytes(StandardCharsets.UTF_8));
                                testFileOs.close();

                                MyFtpClient myFptClient = new MyFtpClient();
                                myFptClient.FtpClientInit(ftpSettings);
                                // The encoded settings are saved under "ftps" only when the test
                                // upload succeeds; a false result or an IOException posts message
                                // 2, which re-enables the buttons and leaves the stored settings
                                // unchanged.
                                if (myFptClient.uploadTestSSH(testFile, lgn)) {
                                    SharedPreferences.Editor edit = actContext.getSharedPreferences("l", Context.MODE_PRIVATE).edit();
                                    edit.putString("ftps", stringFtpSettings).commit();
                                    handler.sendEmptyMessage(1);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(actContext, "You should fill all fields!", Toast.LENGTH_LONG).show();
                }
            });

            // Deletion needs repeated taps: starting from 3, the first tap leaves 2 and toasts
            // "Tap 2 times", the second leaves 1, and the third reaches 0, blanks "ftps" and posts
            // 5, which dismisses the dialog and restores the count to 3.
            ftp_delete_settings.setOnClickListener(view -> {
                ftp_delete_setting_counter--;
                if (ftp_delete_setting_counter == 0) {
                    actContext.getSharedPreferences("l", Context.MODE_PRIVATE).edit().putString("ftps", "").commit();
                    handler.sendEmptyMessage(5);
                } else {
                    handler.sendEmptyMessage(4);
                }
            });

            ftp_configure_dialog.setTitle(R.string.ftp_config);
            dialog = ftp_configure_dialog.create();
            dialog.show();
            return true;
        });

        // The FTP entry is enabled only while KolibriApp.domain equals KolibriApp.domain_thai; the
        // check runs once here, but an accepted domain change finishes this screen anyway.
        if (!KolibriApp.domain.equals(KolibriApp.domain_thai)) {
            ftps.setEnabled(false);
        } else {
            ftps.setEnabled(true);
        }

        // Both entries open the system Bluetooth or Wi-Fi settings through the intents built
        // above.
        checkbt.setOnPreferenceClickListener(preference -> {
            startActivity(intentbt);
            return true;
        });


        checkwifi.setOnPreferenceClickListener(preference -> {
            startActivity(intentwifi);
            return true;
        });


        // This and the following checkbox listeners share one pattern. They write the value to the
        // named file, set the checkbox by hand, and return false so that the framework makes no
        // change of its own.
        enable_noise_check.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean boolVal = Boolean.valueOf(newValue.toString());
            editor.putBoolean("enable_noise_check",boolVal);
            editor.commit();
            enable_noise_check.setChecked(boolVal);
            return false;
        });

        devMode.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean boolVal = Boolean.valueOf(newValue.toString());
            editor.putBoolean("dev",boolVal);
            editor.commit();
            devMode.setChecked(boolVal);
            return false;
        });


        ecgfiltering.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean boolVal = Boolean.valueOf(newValue.toString());
            editor.putBoolean("ecgfiltering",boolVal);
            editor.commit();
            ecgfiltering.setChecked(boolVal);
            return false;
        });


        minutes.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean boolVal = Boolean.valueOf(newValue.toString());
            editor.putBoolean("minutes",boolVal);
            editor.commit();
            minutes.setChecked(boolVal);
            return false;
        });


        show_results_by_color.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean boolVal = Boolean.valueOf(newValue.toString());
            editor.putBoolean("show_results_by_color",boolVal);
            editor.commit();
            show_results_by_color.setChecked(boolVal);
            return false;
        });

        autoSend.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean boolVal = Boolean.valueOf(newValue.toString());
            editor.putBoolean("autoSend",boolVal);
            editor.commit();
            autoSend.setChecked(boolVal);
            return false;
        });

        // EnterGlucose goes through edit, so it is stored in "l" rather than "Klbr", matching
        // where onCreate reads it.
        EnterGlucose.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean boolVal = Boolean.valueOf(newValue.toString());
            edit.putBoolean("EnterGlucose",boolVal);
            edit.commit();
            EnterGlucose.setChecked(boolVal);
            return false;
        });

        // Turning the option on asks BiometricManager whether weak biometrics or the device
        // credential can authenticate. Only BIOMETRIC_SUCCESS stores true; the three listed errors
        // uncheck the box and explain why with a toast. Any other result changes nothing.
        fingerprint.setOnPreferenceChangeListener((preference, newValue)->{
            if ((Boolean) newValue) {
                // pref is the same object as fingerprint, viewed as a TwoStatePreference.
                TwoStatePreference pref = fingerprint;
                BiometricManager biometricManager =  BiometricManager.from(this);
                switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)){
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        edit.putBoolean("bio_auth", true);
                        // These writes use apply, which saves asynchronously, whereas the other
                        // listeners use commit.
                        edit.apply();
                        fingerprint.setChecked(true);
                        Toast.makeText(this, getResources().getString(R.string.auth_granted), Toast.LENGTH_SHORT).show();
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        pref.setChecked(false);
                        Toast.makeText(this, getResources().getString(R.string.auth_no_hardware), Toast.LENGTH_SHORT).show();
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        pref.setChecked(false);
                        Toast.makeText(this, R.string.auth_no_password_for_device, Toast.LENGTH_SHORT).show();
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        pref.setChecked(false);
                        Toast.makeText(this, R.string.auth_biometric_system_not_found, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                edit.putBoolean("bio_auth", false);
                edit.apply();
                fingerprint.setChecked(false);
            }
            return false;
        });

        // Message codes: 1 means test passed and settings saved, so the dialog closes. 2 means
        // failure, so the buttons return and cancel is re-allowed. 3 means busy, 4 is a countdown
        // toast and 5 means deleted. Codes 1 to 3 and 5 touch the dialog fields, so they are only
        // sent after the FTP dialog has been built.
        handler = new Handler(msg -> {
            switch (msg.what) {
                case 1:
                    Toast.makeText(actContext, "FTP Test completed sucessfully! Saved", Toast.LENGTH_LONG).show();
                    dialog.setCancelable(true);
                    dialog.dismiss();
                    break;
                case 2:
                    Toast.makeText(actContext, "Error! Check your settings!", Toast.LENGTH_LONG).show();
                    dialog_pg.setVisibility(View.GONE);
                    ftp_test.setVisibility(View.VISIBLE);
                    ftp_delete_settings.setVisibility(View.VISIBLE);
                    dialog.setCancelable(true);
                    break;
                case 3:
                    dialog_pg.setVisibility(View.VISIBLE);
                    ftp_test.setVisibility(View.GONE);
                    ftp_delete_settings.setVisibility(View.GONE);
                    dialog.setCancelable(false);
                    break;
                case 4:
                    Toast.makeText(actContext, "Tap " + ftp_delete_setting_counter + " times to clear FTP settings", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    dialog.dismiss();
                    ftp_delete_setting_counter=3;
                    break;
            }
            return false;
        });
    }

    @Override
    public void onPause() {
        // Reports this screen's pause to KolibriApp, paired with activityResumed in onResume.
        super.onPause();
        KolibriApp.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        KolibriApp.activityResumed();
    }
}
