package com.solrolix.kolibri;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTestTest {

    @Test
    public void stopTestEndsARunningTest() throws Exception {
        ActivityTest activity = Robolectric.buildActivity(ActivityTest.class).create().get();
        com.solrolix.kolibri.Test test = new com.solrolix.kolibri.Test();
        test.volleyInit(activity, activity.handler);
        test.bluetoothModule = new BluetoothModule(activity.handler, activity.plotHandler, activity);
        BluetoothModule module = test.bluetoothModule;
        activity.test = test;

        activity.stopTest(activity.handler);
        for (int i = 0; i < 100 && activity.test != null; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.test);
        assertFalse(test.started);
        assertTrue(module.flagCanceled);
    }
}
