/*
 * Robolectric tests of ActivityTest that give it a Test built by hand instead of one it started
 * itself. Each test calls volleyInit with the activity's handler, attaches a BluetoothModule that
 * reports to the activity's handlers and stores the Test in activity.test, and the activity then
 * treats it as its running test. The first test checks that stopping it clears the running test
 * and cancels the module; the second checks that a failure dialog shares the test's PDF through
 * the app's FileProvider and that returning from the sharing app finishes the screen.
 */
package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityTestTest {

    @Test
    public void stopTestEndsARunningTest() throws Exception {
        // create() only: the activity is never started or resumed, unlike the setup() used in the
        // second test.
        ActivityTest activity = Robolectric.buildActivity(ActivityTest.class).create().get();
        com.solrolix.kolibri.Test test = new com.solrolix.kolibri.Test();
        test.volleyInit(activity, activity.handler);
        test.bluetoothModule = new BluetoothModule(activity.handler, activity.plotHandler, activity);
        // A reference is kept because stopTest is expected to set activity.test to null.
        BluetoothModule module = test.bluetoothModule;
        activity.test = test;

        activity.stopTest(activity.handler);
        // The stop completes off the calling thread, so the test polls for up to 5 seconds (100
        // rounds of 50 ms) and then runs the main looper.
        for (int i = 0; i < 100 && activity.test != null; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.test);
        assertFalse(test.started);
        assertTrue(module.flagCanceled);
    }

    @Test
    public void failedTestSharesItsPdfThroughTheFileProvider() throws Exception {
        // Must run before the activity exists, so FileProvider maps its paths to this test's files
        // folder and not a cached one.
        Host.forgetFileProviderFolders();
        ActivityTest activity = Robolectric.buildActivity(ActivityTest.class).setup().get();
        activity.getSharedPreferences("l", 0).edit().putInt("user_type", 2).commit();
        com.solrolix.kolibri.Test test = new com.solrolix.kolibri.Test();
        test.volleyInit(activity, activity.handler);
        test.bluetoothModule = new BluetoothModule(activity.handler, activity.plotHandler, activity);
        test.ecg = new File(activity.getFilesDir(), "ecg.pdf");
        assertTrue(test.ecg.createNewFile());
        activity.test = test;

        // Message 51 with 7 as its object makes the activity show the dialog used on the next
        // lines.
        activity.handler.obtainMessage(51, 7).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        activity.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser;
        // Started activities are skipped until the chooser that wraps the share intent turns up.
        do chooser = shadowOf(activity).getNextStartedActivityForResult().intent; while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solrolix.kolibri.provider", stream.getAuthority());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // back from the sharing app, the stopped test leaves for the main menu
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // Each round also runs the main looper, for up to 5 seconds in all.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
