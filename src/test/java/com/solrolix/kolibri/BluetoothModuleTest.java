/*
 * Robolectric tests of BluetoothModule's packet handling without any device attached. One test
 * feeds a V2 frame byte by byte through parsePacketFlowV2, first with a correct checksum and then
 * with a byte changed after the checksum was written. The other marks frames as received in
 * ecgData and runs a LostPacketRequestRunnable once to see which range of frames it asks for
 * again.
 */
package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        // A frame starts with the module's four-byte V2 preamble; byte 4 holds the frame length
        // and byte 6 the type.
        System.arraycopy(module.PREAMBULAV2, 0, frame, 0, 4);
        frame[4] = 22;
        frame[6] = 16;
        frame[16] = 1;
        // The return value is ignored, so the checksum is written into the frame itself.
        DataTypes.GetCrcV2(frame);
        assertEquals(1, feed(module, frame));
        frame[16] = 2;
        // The byte changed after the checksum was computed no longer matches it, and the frame is
        // refused.
        assertEquals(3, feed(module, frame));
    }

    /** V1: the frames from 12400 on are missing up to the end of the recording (dlitelnost + 100). */
    @Test
    public void lostFramesUpToTheEndOfTheRecordingAreAskedForOnce() {
        BluetoothModule module = new BluetoothModule(new Handler(Looper.getMainLooper()), null, RuntimeEnvironment.getApplication());
        module.ecgData = new byte[31001][512];
        // Byte 4 set to 5 marks frames 1 to 12399 as received; every later frame is left empty.
        for (int i = 1; i < 12400; i++) module.ecgData[i][4] = 5;
        BluetoothReadRunnable reader = new BluetoothReadRunnable(module);
        // run() is called directly, so the request is made on this thread, once.
        new LostPacketRequestRunnable(reader).run();
        assertFalse(reader.requestLostPacketThreadStarted);
        assertEquals(2, module.sequenceCounter);
        assertEquals(12400, module.sequence[0]);
        assertEquals(module.dlitelnost + 99, module.sequence[1]);
    }

    private static int feed(BluetoothModule module, byte[] frame) {
        int result = 0;
        // Only the result returned for the frame's last byte is kept.
        for (byte b : frame) result = module.parsePacketFlowV2(b);
        return result;
    }
}
