/*
 * Turns status messages from the test machinery into changes on the ActivityTest screen, keyed by
 * msg.what: Bluetooth search and device status, ECG packet progress and signal quality, server
 * upload, validation results, dialogs and leaving the screen. Most cases write straight into the
 * activity's views and fields. Dialog cases attach listener classes that keep this handler as
 * owner to reach the activity, and stop cases start runnables on new threads that post follow-up
 * codes such as 20, 21 or 23 back here. Shared state lives on the activity: test, countDownTimer,
 * dialog, validationLog and its counters. Because cases touch views and build dialogs, the looper
 * given must be the main looper.
 */
package com.solrolix.kolibri;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.solrolix.kolibri.UI.CircularProgressBar;
import com.solrolix.kolibri.UI.CountDownTimerWithPause;
import com.solrolix.kolibri.Utils.AcousticNoiseAnalyzer;

import java.util.Calendar;
import java.util.Date;

public final class ActivityTestHandler extends Handler {
    /**
     * The screen that the cases read and write; the listener and runnable classes reach it through
     * this handler as owner.activity.
     */
    public final ActivityTest activity;
    /**
     * When true, message 3 skips opening Bluetooth settings and message 2454 shows its text; when
     * false, 3 opens settings and 2454 is dropped.
     */
    public final boolean devFlag;
    /**
     * beforeStart and progress are touched only by message 17, which hides the first and shows the
     * second.
     */
    public final View beforeStart;
    public final LinearLayout progress;

    public ActivityTestHandler(ActivityTest test, Looper looper, boolean devFlag, View beforeStart, LinearLayout progress) {
        super(looper);
        activity = test;
        this.devFlag = devFlag;
        this.beforeStart = beforeStart;
        this.progress = progress;
    }

    /**
     * Dispatches on msg.what, and codes without a case fall to default and are ignored. The
     * payload type depends on the code and is cast unchecked, so a mismatch throws
     * ClassCastException. obj holds an Integer for 51, 1110, 1433 and 1539, an int[] for 101, 103,
     * 108 and 1024, an Object[] for 105 and 106, and a byte[] for 102 and 1538. It holds a String
     * for 2201, 2304 to 2307, 2309 and 2454, a StringBuilder for 2310, and a Boolean for 16386,
     * 16388 and 16400. Codes 1541, 1543, 1548 and 16640 to 16648 use arg1 and arg2.
     */
    @SuppressLint("SetTextI18n") @Override public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
                activity.log.setText("");
                break;
            // Reloads the "l" preferences into activity.sharedPreferences, which
            // ActivityTestDoNotEnterListener later writes to. With EnterGlucose set (default
            // false) it builds the manual glucose and blood-pressure dialog and stores it in
            // activity.dialog. The dialog is shown, with a ten-minute
            // ActivityTestEntryTimeoutTimer, only when a test exists and has started. With the
            // flag clear it sets flagCustomGlk on the test's bluetoothModule at once, so the test
            // continues without typed values.
            case 2: {
                activity.sharedPreferences = activity.getSharedPreferences("l", Context.MODE_PRIVATE);
                if (activity.sharedPreferences.getBoolean("EnterGlucose", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View view = activity.getLayoutInflater().inflate(R.layout.dialog_enterblood, null);
                    builder.setView(view);
                    // A missing test_units preference gives "", which leaves the glucose hint
                    // empty. Because "" lacks "mg", ActivityTestEntryConfirmListener then takes
                    // glucose without conversion.
                    String units = activity.sharedPreferences.getString("test_units", "");
                    activity.timer = (TextView) view.findViewById(R.id.timer);
                    activity.glk = (EditText) view.findViewById(R.id.glucose);
                    activity.sBP = (EditText) view.findViewById(R.id.sBP);
                    activity.dBP = (EditText) view.findViewById(R.id.dBP);
                    activity.doNotEnter = (CheckBox) view.findViewById(R.id.doNotEnter);
                    activity.glk.setHint(units);
                    activity.doNotEnter.setOnCheckedChangeListener(new ActivityTestDoNotEnterListener(this));
                    builder.setNegativeButton(R.string.not_this_time, new ActivityTestEntrySkipListener(this));
                    // A no-op listener still makes the dialog create the positive button;
                    // ActivityTestEntryShowListener replaces its click handling in onShow, so
                    // rejected input does not close the dialog.
                    builder.setPositiveButton(R.string.Continue, new ActivityTestEntryContinueListener());
                    activity.dialog = builder.create();
                    activity.dialog.setOnShowListener(new ActivityTestEntryShowListener(this, units));
                    Test test = activity.test;
                    if (test != null && test.started) {
                        activity.dialog.show();
                        // The timer is not kept in a field. After 600000 ms it zeroes the custom
                        // values, sets flagCustomGlk and posts 921 if the dialog is still showing.
                        new ActivityTestEntryTimeoutTimer(this).start();
                    }
                } else {
                    // This branch expects activity.test to be set; only its bluetoothModule is
                    // null-checked.
                    BluetoothModule bluetoothModule = activity.test.bluetoothModule;
                    if (bluetoothModule != null) {
                        bluetoothModule.flagCustomGlk = true;
                    }
                }
                break;
            }
            // Device not paired: outside dev mode this opens the system Bluetooth settings with
            // request code 0; the pairing toast shows in both modes.
            case 3:
                if (!devFlag) {
                    activity.startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0);
                }
                Toast.makeText(activity.context, R.string.please_pair_bluetooth_toast, Toast.LENGTH_LONG).show();
                break;
            case 59:
                activity.log.append("\n" + Calendar.getInstance().getTime() + " Test Stopped");
                activity.statusText.setText(Calendar.getInstance().getTime() + activity.getString(R.string.test_stopped_status));
                break;
            case 60:
                activity.statusText.setText(Calendar.getInstance().getTime() + activity.getString(R.string.please_enable_kolibri));
                break;
            // ECG saved and upload under way: sets ecgSavedSucessfully and hides the ring and the
            // ECG progress layout, as 2308 and 2311 also do.
            case 2320:
                activity.log.append("Sending data to server");
                activity.statusText.setText(R.string.sending_data_status);
                activity.ecgSavedSucessfully = true;
                if (activity.circularProgressBar1.getVisibility() != View.GONE)
                    activity.circularProgressBar1.setVisibility(View.GONE);
                if (activity.ecgProgressLayout.getVisibility() != View.GONE)
                    activity.ecgProgressLayout.setVisibility(View.GONE);
                break;
            case 2321:
                // show the connection error at most once every 10 seconds
                if (System.currentTimeMillis() - activity.LAST_TIME_SHOW_TOAST > 10000L) {
                    Toast.makeText(activity.context, R.string.error_connection, Toast.LENGTH_LONG).show();
                    activity.LAST_TIME_SHOW_TOAST = System.currentTimeMillis();
                }
                break;
            // Bluetooth search started: both mode buttons are disabled and toserv is hidden.
            // Message 18 re-enables the buttons on failure but does not undo the visibility
            // changes made here.
            case 17:
                activity.log.append("Searching and connecting to the Kolibri");
                activity.express.setEnabled(false);
                activity.full.setEnabled(false);
                activity.toserv.setVisibility(View.GONE);
                beforeStart.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                activity.statusText.setText(R.string.searching_kolibri);
                break;
            case 18:
                activity.express.setEnabled(true);
                activity.full.setEnabled(true);
                activity.statusText.setText(R.string.something_wrong_bt);
                break;
            // Stopping state, also queued by ActivityTestBalanceStopRunnable and by the
            // low-quality path of message 108. It only changes views; the stop itself happens
            // elsewhere.
            case 19:
                activity.log.append("Stopping all operations");
                activity.express.setEnabled(false);
                activity.full.setEnabled(false);
                activity.toserv.setVisibility(View.GONE);
                activity.statusText.setText(R.string.stopping_all_operations);
                break;
            // Leaves the test screen. In validation mode it always goes to ActivityLogin.
            // Otherwise user_type from the "l" preferences (default 1) picks the next screen: 2
            // opens ActivityMainMenu, 3 or 4 opens ActivityPatient, and any other value, including
            // the default 1, keeps this activity open. ActivityTestBalanceStopRunnable and
            // ActivityTestFailedShareStopRunnable post this code after stopping a test.
            case 20: {
                if (activity.validationMode) {
                    activity.startActivity(new Intent(activity, ActivityLogin.class));
                    activity.finish();
                    break;
                }
                int userType = activity.getSharedPreferences("l", Context.MODE_PRIVATE).getInt("user_type", 1);
                switch (userType) {
                    case 2:
                        activity.startActivity(new Intent(activity, ActivityMainMenu.class));
                        activity.finish();
                        break;
                    case 3:
                    case 4:
                        activity.startActivity(new Intent(activity, ActivityPatient.class));
                        activity.finish();
                        break;
                    default:
                        break;
                }
                break;
            }
            // ActivityTestBtLostStopRunnable posts 21. Code 21 toasts the lost Bluetooth link and
            // 22 the absent ECG signal, then both navigate by user_type without checking
            // validationMode. Unlike message 20, only type 3 opens ActivityPatient here, while
            // type 4, like 1 and other values, keeps this activity open.
            case 21:
            case 22: {
                if (msg.what == 21) {
                    Toast.makeText(activity.context, R.string.toast_bt_connection_lost, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity.context, R.string.toast_no_ecg_sighnal, Toast.LENGTH_LONG).show();
                }
                int userType = activity.getSharedPreferences("l", Context.MODE_PRIVATE).getInt("user_type", 1);
                switch (userType) {
                    case 2:
                        activity.startActivity(new Intent(activity, ActivityMainMenu.class));
                        activity.finish();
                        break;
                    case 3:
                        activity.startActivity(new Intent(activity, ActivityPatient.class));
                        activity.finish();
                        break;
                    default:
                        break;
                }
                break;
            }
            // Non-cancelable data-loss dialog, posted by ActivityTestDataLossStopRunnable. Its OK
            // button calls ActivityTest.leaveScreen. On Q and later a second button also calls
            // leaveScreen and then opens the system internet connectivity panel, which exists only
            // from Q on, with request code 98.
            case 23: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMessage(R.string.dialog_data_loss);
                    builder.setPositiveButton(R.string.dailog_internet_settings, new ActivityTestDataLossSettingsListener(this));
                }
                else builder.setMessage(R.string.dialog_data_loss);
                builder.setNegativeButton(R.string.ok, new ActivityTestDataLossOkListener(this));
                builder.create().show();
                break;
            }
            // Asks the user to enable internet only on Q and later; on older releases this message
            // does nothing.
            case 24:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.dialog_enable_internet);
                    builder.setPositiveButton(R.string.dailog_internet_settings, new ActivityTestInternetSettingsListener(this));
                    builder.setNegativeButton(R.string.not_this_time, new ActivityTestInternetNotNowListener());
                    builder.create().show();
                }
                break;
            // Failed test: msg.obj is the test number. When the app is not visible, a
            // high-importance notification that opens ActivityLogin as a launcher entry is posted
            // first; the dialog below is built either way. OK and cancel both stop the test
            // through stopTest, and Share sends the ECG PDF before stopping on a background
            // thread. The dialog stays cancelable, so Back reaches
            // ActivityTestFailedCancelListener.
            case 51: {
                String testNumber = "" + ((Integer) msg.obj).intValue();
                if (!KolibriApp.isActivityVisible()) {
                    Context context = activity.context;
                    Intent notificationIntent = new Intent(context, ActivityLogin.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    PendingIntent contentIntent = PendingIntent.getActivity(activity.context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    Resources res = activity.context.getResources();
                    Notification.Builder builder = new Notification.Builder(activity.context);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSmallIcon(R.drawable.kolibri_logo_white)
                            .setContentIntent(contentIntent)
                            .setContentTitle(activity.getString(R.string.notific_test_results_received_ticker))
                            .setContentText(activity.getString(R.string.TEST_NUMBER) + testNumber + " " + activity.getString(R.string.failed_test_message))
                            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
                            .setTicker(activity.getString(R.string.notific_test_results_received_ticker))
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setSound(alarmSound)
                            .setVibrate(new long[]{1000L});
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel("140687", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
                    builder.setChannelId("140687");
                    notificationManager.createNotificationChannel(notificationChannel);
                    // Message 2313 posts its notification under the same id, so either
                    // notification replaces the other.
                    notificationManager.notify(4165, builder.build());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_somnenie, null));
                builder.setMessage(activity.getString(R.string.TEST_NUMBER) + testNumber + " " + activity.getString(R.string.failed_test_message));
                builder.setPositiveButton(R.string.ok, new ActivityTestFailedOkListener(this));
                builder.setNeutralButton(R.string.dev_share, new ActivityTestFailedShareListener(this));
                activity.dialog = builder.create();
                activity.dialog.setOnCancelListener(new ActivityTestFailedCancelListener(this));
                activity.dialog.show();
                break;
            }
            case 99:
                activity.log.append("\n" + Calendar.getInstance().getTime() + "End of test");
                break;
            // Electrodes off: pauses the test countdown if it is running. Message 106 resumes it
            // on the next ECG progress update and 1120 resumes it directly, so test time does not
            // run while the electrodes are disconnected.
            case 118: {
                activity.counter.setText("\n2131886388");
                activity.statusText.setText(activity.context.getResources().getString(R.string.electrodes_disconnected));
                CountDownTimerWithPause countDownTimer = activity.countDownTimer;
                if (countDownTimer != null && !countDownTimer.isPaused()) {
                    activity.countDownTimer.pause();
                }
                break;
            }
            // Low balance during a test: the stop runs on a new thread through
            // ActivityTestBalanceStopRunnable, which posts 19 for the stopping state and 20 to
            // leave the screen. Message 912 shows the same toast but stops at once through
            // stopTest on this thread.
            case 402:
                Toast.makeText(activity.context, R.string.balance_low_nofree_tests_toast, Toast.LENGTH_LONG).show();
                new Thread(new ActivityTestBalanceStopRunnable(this)).start();
                break;
            case 912:
                Toast.makeText(activity.context, R.string.balance_low_nofree_tests_toast, Toast.LENGTH_LONG).show();
                activity.stopTest(activity.handler);
                break;
            // Offline notice: the dialog cannot be dismissed with Back, so its single button,
            // handled by ActivityTestOfflineStopListener, is the only way out.
            case 914: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_somnenie, null));
                builder.setCancelable(false);
                builder.setMessage(R.string.offline_test_message);
                builder.setPositiveButton(R.string.understand, new ActivityTestOfflineStopListener(this));
                activity.dialog = builder.create();
                activity.dialog.show();
                break;
            }
            case 1024: {
                // Device info: at least six entries are read and logged with the labels shown.
                int[] obj = (int[]) msg.obj;
                log(activity, "\nINFO hardwareVer=" + obj[0] + " softwareVer=" + obj[1] + " dataLength=" + obj[2]
                        + "\notvedeniya=" + obj[3] + " voltage=" + obj[4] + " charging=" + obj[5]);
                break;
            }
            case 1058:
                Toast.makeText(activity.context, "Error 422", Toast.LENGTH_SHORT).show();
                break;
            case 1120:
                if (activity.countDownTimer != null) activity.countDownTimer.resume();
                break;
            // Unfinished-tests prompt: the count shown is msg.obj minus one, so 4 gives 3. No and
            // Yes set flagAutoSend on the current test, and Never also stores autoSend=false in
            // the common preferences; each button expects activity.test to be non-null.
            case 1433: {
                int unfinished = ((Integer) msg.obj).intValue() - 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_somnenie, null));
                builder.setMessage(activity.getString(R.string.message_unfinished1) + unfinished + " " + activity.getString(R.string.message_unfinished2));
                builder.setNegativeButton(R.string.no, new ActivityTestAutoSendNoListener(this));
                builder.setNeutralButton(R.string.never, new ActivityTestAutoSendNeverListener(this));
                builder.setPositiveButton(R.string.YES, new ActivityTestAutoSendYesListener(this));
                activity.dialog = builder.create();
                activity.dialog.show();
                break;
            }
            // Only arg2, the parameter count, is logged.
            case 1548:
                activity.log.append("\nCalculated " + msg.arg2 + " parameters");
                break;
            case 2201:
                activity.log.append((String) msg.obj);
                break;
            case 2323:
                Toast.makeText(activity.context, R.string.blocked_account_message, Toast.LENGTH_LONG).show();
                activity.stopTest(activity.handler);
                break;
            // Free-form status text from msg.obj is shown only in dev mode and dropped otherwise.
            case 2454:
                if (devFlag) {
                    String message = (String) msg.obj;
                    activity.statusText.setText(message);
                }
                break;
            // Validation step result: the Boolean in obj picks PASSED or FAILED and bumps
            // valid_success or valid_fail. The log view is then replaced by the whole
            // validationLog instead of being appended to.
            case 16386:
                activity.validationLog.append("\n");
                if ((Boolean) msg.obj) {
                    activity.validationLog.append("BT ECG ---- [PASSED]\n");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("BT ECG ---- [FAILED]\n");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            // Electrode-disconnect validation is recorded once. The static
            // VALID_BT_ELECTRODES_FLAG is set after the first result, and later 16388 messages are
            // ignored while it stays true. The log then asks the user to attach the device or an
            // ECG generator for the next step.
            case 16388:
                if (!ActivityTest.VALID_BT_ELECTRODES_FLAG) {
                    activity.validationLog.append("\n");
                    if ((Boolean) msg.obj) {
                        activity.validationLog.append("BT ELECTRODE_DISCONNECTED ---- [PASSED]");
                        activity.valid_success++;
                    } else {
                        activity.validationLog.append("BT ELECTRODE_DISCONNECTED ---- [FAILED]");
                        activity.valid_fail++;
                    }
                    activity.log.setText(activity.validationLog.toString());
                    activity.log.append("\n\nAttach Kolibri to hands or connect to ECG generator");
                    ActivityTest.VALID_BT_ELECTRODES_FLAG = true;
                }
                break;
            case 16400:
                activity.validationLog.append("\n");
                if ((Boolean) msg.obj) {
                    activity.validationLog.append("BT DEVICE_INFO ---- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("BT DEVICE_INFO ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            // End of API validation: re-enables apiverify, hides the server progress and appends a
            // timestamped summary with the pass and fail totals gathered by the validation cases,
            // for example "PASSED [8]" and "FAILED [1]".
            case 16656: {
                activity.apiverify.setEnabled(true);
                activity.progressBarServer.setVisibility(View.GONE);
                activity.validationLog.append("\n");
                Date presentTime = new Date();
                presentTime.toString();
                activity.validationLog.append("---" + presentTime.toString() + "---\n---API VALIDATION ENDED---\nPASSED [" + activity.valid_success + "]\nFAILED [" + activity.valid_fail + "]");
                activity.log.setText(activity.validationLog.toString());
                break;
            }
            case 22103:
                Toast.makeText(activity.context, "High acoustic noise detected", Toast.LENGTH_LONG).show();
                break;
            // Report-saved notification built with NotificationCompat on the channel id returned
            // by KolibriApp.createNotificationChannel. It has its own notification id, so it does
            // not replace the 4165 test notifications.
            case 350004: {
                Context context = activity.context;
                String channelId = KolibriApp.createNotificationChannel(context);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
                notificationBuilder.setSmallIcon(R.drawable.kolibri_logo_white)
                        .setContentTitle("Validation report")
                        .setContentText("Report saved to Download folder")
                        .setTicker("Report saved to Download folder")
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(14785644, notificationBuilder.build());
                break;
            }
            // Device status array: all four values are logged and [2] is shown as the charge. The
            // logtimedate set here is reused by message 103, which does not refresh it, so a 103
            // log line carries the time of the last 101 or 102.
            case 101:
                if (activity.statusText.getVisibility() != View.VISIBLE) {
                    activity.statusText.setVisibility(View.VISIBLE);
                }
                activity.logtimedate = "" + Calendar.getInstance().getTime();
                activity.status = (int[]) msg.obj;
                activity.log.append("\n" + activity.logtimedate + " B=" + activity.status[0] + " C=" + activity.status[1] + " V=" + activity.status[2] + " A=" + activity.status[3]);
                activity.statusText.setText("Charge " + activity.status[2]);
                break;
            case 102://we received id from the device
                activity.logtimedate = "" + Calendar.getInstance().getTime();
                activity.serial = (byte[]) msg.obj;
                activity.log.append("\n" + activity.logtimedate + "Serial " + ActivityTest.bytesToHex(activity.serial));
                break;
            // Unlike 101, this uses the localized charge label and does not force the status view
            // visible.
            case 103:
                activity.status = (int[]) msg.obj;
                activity.log.append("\n" + activity.logtimedate + " B=" + activity.status[0] + " C=" + activity.status[1] + " V=" + activity.status[2] + " A=" + activity.status[3]);
                activity.statusText.setText(activity.getString(R.string.charge) + "" + activity.status[2]);
                break;
            // Serial not received: only express is re-enabled; full is not touched.
            case 104:
                activity.log.append("\n" + Calendar.getInstance().getTime() + " Serial didnt receive");
                activity.statusText.setText(Calendar.getInstance().getTime() + " Serial didnt receive");
                activity.express.setEnabled(true);
                break;
            // Packet statistics: packetsCounts needs five entries, and activity.status must
            // already hold an array from 101 or 103 because status[2] is read for the charge.
            case 105:
                activity.packetsCounts = (Object[]) msg.obj;
                activity.counter.setText(activity.getString(R.string.received_packet) + activity.packetsCounts[0] + " counter=" + activity.packetsCounts[1] + " Lost " + activity.packetsCounts[2] + "LR=" + activity.packetsCounts[3] + "\nLost " + activity.packetsCounts[4] + "%/sec");
                activity.statusText.setText(activity.getString(R.string.receiving_ecg) + "\n" + activity.getString(R.string.charge) + activity.status[2]);
                break;
            // ECG progress. packetsCounts holds received packets in [0], the counter in [1], the
            // charge percent in [2], the total expected for the ring in [3] and the lost counter
            // in [4]. Shows the ring, updates the counter and status, warns and stops on low
            // charge, and resumes a countdown paused by 118.
            case 106: {
                if (activity.circularProgressBar1.getVisibility() != View.VISIBLE) {
                    activity.circularProgressBar1.setVisibility(View.VISIBLE);
                }
                activity.packetsCounts = (Object[]) msg.obj;
                int received = (Integer) activity.packetsCounts[0];
                int ecgCounter = (Integer) activity.packetsCounts[1];
                int charge = (Integer) activity.packetsCounts[2];
                activity.counter.setText(activity.getString(R.string.receiving_ecg) + " " + received
                        + " counter=" + ecgCounter
                        + activity.getString(R.string.lost) + (received - ecgCounter)
                        + " Charge " + charge
                        + "LOST_COUTER=" + ((Integer) activity.packetsCounts[4]).intValue());
                activity.statusText.setText(activity.getString(R.string.receiving_ecg) + "\n" + activity.getString(R.string.charge) + " " + activity.packetsCounts[2] + "%");
                // The percentage is counter × 100 / total in integer math, multiplying first so
                // small counts are not truncated to 0: 150 of 600 gives 25. The total in [3] must
                // be non-zero.
                activity.circularProgressBar1.setProgress(ecgCounter * 100 / ((Integer) activity.packetsCounts[3]).intValue());
                // warn about low charge at most every 5 seconds
                if (charge < 10 && System.currentTimeMillis() - activity.lastTime > 5000L && received > 20) {
                    Toast.makeText(activity.context, activity.getString(R.string.low_charge), Toast.LENGTH_LONG).show();
                    activity.lastTime = System.currentTimeMillis();
                }
                // Low charge stops the test only early in the recording, for 20 < received < 500.
                // Charge 8 with 300 received stops it, while with 600 received only the toast
                // above appears. stopTestBeauseofCharge keeps stopForLowCharge from being called
                // while it is true.
                if (charge < 10 && received < 500 && received > 20) {
                    if (!activity.stopTestBeauseofCharge) {
                        ActivityTest.stopForLowCharge(activity, activity.handler);
                    }
                }
                // Pairs with message 118: receiving ECG again restarts the paused countdown.
                CountDownTimerWithPause countDownTimer = activity.countDownTimer;
                if (countDownTimer != null && countDownTimer.isPaused()) {
                    activity.countDownTimer.resume();
                }
                break;
            }
            case 107:
                activity.retry.setVisibility(View.VISIBLE);
                break;
            // Signal quality: mass[0] is the CV value, mass[1] the LP value, and mass[2] equal to
            // 1 marks a reading that counts toward badCv. The mode buttons are hidden and the ring
            // colour shows one of three bands.
            case 108: {
                activity.mass = (int[]) msg.obj;
                if (activity.noise.getVisibility() != View.VISIBLE) {
                    activity.noise.setVisibility(View.VISIBLE);
                }
                if (activity.express.getVisibility() != View.GONE) {
                    activity.express.setVisibility(View.GONE);
                }
                if (activity.full.getVisibility() != View.GONE) {
                    activity.full.setVisibility(View.GONE);
                }
                activity.cv = Math.round(activity.mass[0]);
                activity.noise.setText(activity.getString(R.string.noise_signal_cv) + activity.cv + " LP=" + activity.mass[1]);
                double cv = activity.cv;
                // Below cvThresholdLow the ring shows the error colour, and badCv grows only for
                // readings flagged in mass[2]; this band never resets it. A reading equal to
                // either threshold falls through to the middle band.
                if (cv < activity.cvThresholdLow) {
                    activity.circularProgressBar1.setProgressColor(activity.context.getResources().getColor(R.color.hint_error));
                    if (activity.mass[2] == 1) {
                        activity.badCv++;
                    }
                    // Once badCv exceeds badCvThreshold, a low-quality toast shows. If
                    // enable_noise_check is on (default true), message 19 is queued and stopTest
                    // runs; when the check is off, only the toast appears.
                    if (activity.badCv > activity.badCvThreshold) {
                        Toast.makeText(activity.context, R.string.signal_quality_low, Toast.LENGTH_LONG).show();
                        if (activity.sharedPreferencesCommon.getBoolean("enable_noise_check", true)) {
                            activity.handler.sendEmptyMessage(19);
                            activity.stopTest(activity.handler);
                        }
                    }
                    break;
                }
                // Above cvThresholdHigh the ring turns to the focused colour and the bad count
                // starts over.
                if (cv > activity.cvThresholdHigh) {
                    activity.circularProgressBar1.setProgressColor(activity.context.getResources().getColor(R.color.button_focused_color_start));
                    activity.badCv = 0;
                    break;
                }
                // Between the thresholds, inclusive, the neutral colour is used and badCv is reset
                // as well.
                CircularProgressBar circularProgressBar1 = activity.circularProgressBar1;
                circularProgressBar1.setProgressColor(circularProgressBar1.getResources().getColor(R.color.options));
                activity.badCv = 0;
                break;
            }
            case 109:
                ActivityTest.stopForLostPackets(activity, activity.handler);
                break;
            case 110:
                activity.attention_status.setVisibility(View.VISIBLE);
                activity.attention_status.setText(R.string.attention_pressure);
                break;
            case 111:
                activity.attention_status.setVisibility(View.VISIBLE);
                activity.attention_status.setText(R.string.attention_acoustic_noise);
                break;
            //region VALIDATION
            //arg1 true/failed arg2-time
            case 16640:
                // Cloud validation steps 16640 to 16648 share one pattern. arg1 == 1 logs the step
                // name with the arg2 time and counts a pass, so arg1 1 with arg2 230 gives "CLD
                // LOGIN -230ms- [PASSED]". Any other arg1 logs FAILED without a time and counts a
                // failure. The log view is then rewritten with the whole validationLog.
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD LOGIN -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD LOGIN ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16641:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD SSE_CONNECT -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD SSE_CONNECT ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16642:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD TARIFICATION_ZONE -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD TARIFICATION_ZONE ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16643:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD USER_INFO -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD USER_INFO ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16644:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD USER_SETTINGS -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD USER_SETTINGS ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16645:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD SYSTEM_SETTINGS -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD SYSTEM_SETTINGS ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16646:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD LAST_TEST_COLLECTION -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD LAST_TEST_COLLECTION ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16647:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD SEND_TEST -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD SEND_TEST ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            case 16648:
                activity.validationLog.append("\n");
                if (msg.arg1 == 1) {
                    activity.validationLog.append("CLD TEST_RESULT -" + msg.arg2 + "ms- [PASSED]");
                    activity.valid_success++;
                } else {
                    activity.validationLog.append("CLD TEST_RESULT ---- [FAILED]");
                    activity.valid_fail++;
                }
                activity.log.setText(activity.validationLog.toString());
                break;
            //endregion
            case 237:
                // No ECG signal: the stop runs on a new thread through
                // ActivityTestNoSignalStopRunnable while the views are updated here. Anything that
                // runnable posts back is queued behind this case, so these changes show first.
                new Thread(new ActivityTestNoSignalStopRunnable(this)).start();
                activity.log.append("bt connection lost");
                activity.log.append("Stopping all operations");
                activity.express.setEnabled(false);
                activity.full.setEnabled(false);
                activity.toserv.setVisibility(View.GONE);
                activity.statusText.setText(R.string.toast_no_ecg_sighnal);
                break;
            case 238:
                // Bluetooth lost: ActivityTestBtLostStopRunnable stops the test off this thread,
                // then posts 21, which toasts and leaves the screen.
                new Thread(new ActivityTestBtLostStopRunnable(this)).start();
                activity.log.append("bt connection lost");
                activity.log.append("Stopping all operations");
                activity.express.setEnabled(false);
                activity.full.setEnabled(false);
                activity.toserv.setVisibility(View.GONE);
                activity.statusText.setText(R.string.bt_connection_lost_toast);
                break;
            case 239:
                // Low charge: unlike 237 and 238, the stop runs on this thread, and only while
                // stopTestBeauseofCharge is false, the same guard message 106 uses.
                if (!activity.stopTestBeauseofCharge) {
                    ActivityTest.stopForLowCharge(activity, activity.handler);
                }
                activity.log.append("bt connection lost");
                activity.log.append("Stopping all operations");
                activity.express.setEnabled(false);
                activity.full.setEnabled(false);
                activity.toserv.setVisibility(View.GONE);
                activity.statusText.setText(R.string.low_charge);
                break;
            case 1110: {
                // Builds the test countdown without starting it. ttl is counted in minutes and
                // BluetoothModule.offsetSeconds is added: offsetSeconds 30 and ttl 5 give 30000 +
                // 300000 = 330000 ms, first displayed near 5:30. Messages 1111, 1112, 1113 and
                // 1120 then act on activity.countDownTimer, and each skips when it is null.
                int ttl = (Integer) msg.obj;
                long millisInFuture = BluetoothModule.offsetSeconds * 1000 + ttl * 60000;
                activity.countDownTimer = new ActivityTestCountDownTimer(this, millisInFuture);
                break;
            }
            case 1111:
                if (activity.countDownTimer != null) activity.countDownTimer.create();
                break;
            case 1112:
                // Cancels the countdown and hides its text while keeping the view's space in the
                // layout.
                if (activity.countDownTimer != null) activity.countDownTimer.cancel();
                activity.timer_test.setVisibility(View.INVISIBLE);
                break;
            case 1113:
                if (activity.countDownTimer != null) activity.countDownTimer.pause();
                break;
            case 1537:
                activity.log.append("\nServ key received");
                break;
            case 1538: {
                // Logs bytes 4 to 9 as signed values; the array needs at least ten entries.
                byte[] arr = (byte[]) msg.obj;
                activity.log.append("\nVoz=" + arr[4] + " Ves=" + arr[5] + " Rost=" + arr[6] + " Pol=" + arr[7] + " Nat=" + arr[8] + " type=" + arr[9]);
                break;
            }
            case 1539: {
                // Session result: 0 logs a start, 1 a failure, and any other value logs nothing.
                int result = (Integer) msg.obj;
                switch (result) {
                    case 0:
                        activity.log.append("\nSession started");
                        break;
                    case 1:
                        activity.log.append("\nSession start FAILED!");
                        break;
                }
                break;
            }
            case 1541:
                activity.counter.setText(activity.getString(R.string.sent_to_server) + msg.arg1 + "/" + msg.arg2);
                break;
            case 1542:
                activity.log.append("\nServer error. Client disconnected!");
                break;
            case 1543:
                activity.log.append("\nReconnected to server Received " + msg.arg1 + "/" + msg.arg2);
                break;
            case 1544:
                activity.log.append("\nECG is not full. Cant send");
                activity.statusText.setText(R.string.ecg_error);
                break;
            case 2304:
                activity.log.append((String) msg.obj);
                break;
            case 2305:
                activity.log.append("VOLLEY DATA RECEIVED" + (String) msg.obj);
                // Records that the server accepted the ECG; message 2320 sets ecgSavedSucessfully
                // in the same way.
                activity.ecgSentSucessfully = true;
                break;
            case 2306:
                activity.log.append("VOLLEY ERROR" + (String) msg.obj);
                activity.statusText.setText("VOLLEY ERROR" + (String) msg.obj);
                Toast.makeText(activity, R.string.error_toast, Toast.LENGTH_SHORT).show();
                break;
            case 2307:
                activity.log.append("VOLLEY LOGIN" + (String) msg.obj);
                break;
            case 2308: {
                // ECG fully received over Bluetooth: the acoustic noise analyzer is stopped and
                // dropped, so a later 2311 does not stop it again. The server progress then
                // replaces the ECG progress views.
                AcousticNoiseAnalyzer acousticNoiseAnalyzer = activity.acousticNoiseAnalyzer;
                if (acousticNoiseAnalyzer != null) {
                    acousticNoiseAnalyzer.stopNoiseAnalyze();
                    activity.acousticNoiseAnalyzer = null;
                }
                activity.log.append("Bluetooth Ecg received");
                activity.progressBarServer.setVisibility(View.VISIBLE);
                if (activity.circularProgressBar1.getVisibility() != View.GONE)
                    activity.circularProgressBar1.setVisibility(View.GONE);
                if (activity.ecgProgressLayout.getVisibility() != View.GONE)
                    activity.ecgProgressLayout.setVisibility(View.GONE);
                break;
            }
            case 2309: {
                activity.log.append("VOLLEY ERROR" + (String) msg.obj);
                // Subscription expired: logs the error text and shows a dialog offering the menu
                // or a purchase.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_somnenie, null));
                builder.setMessage(R.string.message_sub_expired);
                builder.setNegativeButton(R.string.to_menu, new ActivityTestSubscriptionMenuListener(this));
                builder.setPositiveButton(R.string.purchase, new ActivityTestSubscriptionPurchaseListener(this));
                activity.dialog = builder.create();
                activity.dialog.show();
                break;
            }
            case 2310: {
                StringBuilder obj = (StringBuilder) msg.obj;
                activity.log.append(obj.toString());
                break;
            }
            case 2311: {
                // Same teardown as 2308, plus the ECG-received status text.
                activity.log.append("Ecg received");
                AcousticNoiseAnalyzer acousticNoiseAnalyzer = activity.acousticNoiseAnalyzer;
                if (acousticNoiseAnalyzer != null) {
                    acousticNoiseAnalyzer.stopNoiseAnalyze();
                    activity.acousticNoiseAnalyzer = null;
                }
                activity.statusText.setText(R.string.ecg_received_status);
                activity.progressBarServer.setVisibility(View.VISIBLE);
                if (activity.circularProgressBar1.getVisibility() != View.GONE)
                    activity.circularProgressBar1.setVisibility(View.GONE);
                if (activity.ecgProgressLayout.getVisibility() != View.GONE)
                    activity.ecgProgressLayout.setVisibility(View.GONE);
                break;
            }
            case 2312:
                activity.log.append(".");
                break;
            case 2313: {
                // Results ready. With the app visible, it opens ActivityResult with pat_id and a
                // null pat_name. Otherwise it posts a notification whose intent opens
                // ActivityResult with no extras. The activity finishes on both paths.
                if (KolibriApp.isActivityVisible()) {
                    Intent intent = new Intent(activity, ActivityResult.class);
                    intent.putExtra("pat_id", activity.pat_id);
                    intent.putExtra("pat_name", (String) null);
                    activity.startActivity(intent);
                    activity.test = null; //for onDestroy
                    activity.finish();
                    break;
                }
                Context context = activity.context;
                Intent notificationIntent = new Intent(context, ActivityResult.class);
                PendingIntent contentIntent = PendingIntent.getActivity(activity.context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Resources res = activity.context.getResources();
                Notification.Builder builder = new Notification.Builder(activity.context);

                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                builder.setContentIntent(contentIntent)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(activity.getString(R.string.notific_test_results_received_title))
                        .setContentText(activity.getString(R.string.notific_test_results_received_text))
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.kolibri_logo_white))
                        .setTicker(activity.getString(R.string.notific_test_results_received_ticker))
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setVibrate(new long[]{1000L});

                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("140687", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
                builder.setChannelId("140687");
                notificationManager.createNotificationChannel(notificationChannel);
                // Same channel and notification id as message 51, so this notification replaces a
                // failed-test notification still on screen.
                notificationManager.notify(4165, builder.build());
                activity.finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Appends text to the log view; only message 1024 uses it.
     */
    private static void log(ActivityTest activity, String text) {
        activity.log.append(text);
    }
}
