package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.solrolix.kolibri.Utils.DataTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {

    @Test
    public void v2FrameWithItsChecksumIsTakenAndACorruptedOneRefused() {
        BluetoothModule module = new BluetoothModule(new Handler(Looper.getMainLooper()), null, RuntimeEnvironment.getApplication());
        // device info frame: type 16, 22 bytes, data length 256
        byte[] frame = new byte[22];
        System.arraycopy(module.PREAMBULAV2, 0, frame, 0, 4);
        frame[4] = 22;
        frame[6] = 16;
        frame[16] = 1;
        DataTypes.GetCrcV2(frame);
        assertEquals(1, feed(module, frame));
        frame[16] = 2;
        assertEquals(3, feed(module, frame));
    }

    private static int feed(BluetoothModule module, byte[] frame) {
        int result = 0;
        for (byte b : frame) result = module.parsePacketFlowV2(b);
        return result;
    }
}
