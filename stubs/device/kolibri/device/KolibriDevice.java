/*
 * Stand-in for the ECG device that the app's BluetoothModule talks to, under Robolectric's
 * Bluetooth shadows. bond() pairs a device of the given name with the default adapter; every
 * RFCOMM socket the app opens to it (secure or insecure: Link, registered with @Config(shadows))
 * is served by a thread of this class through the socket's piped streams. It answers the commands
 * the app writes, in protocol V1 (a name without "2") or V2, with frames whose checksums come from
 * the app's own DataTypes, and streams a generated ECG, 2000 samples a second: P, QRS and T waves
 * at bpm beats a minute, in counts of 2.45/16000 mV. Frames are lost, late or noisy, the link
 * silent or the electrodes off only when a test sets the fields below. When a test switches the
 * phone's adapter off, the link goes and no socket can be made. Room is the host's microphone
 * (MediaRecorder) in a room as loud as a test makes it.
 */
package kolibri.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.media.MediaRecorder;

import com.solrolix.kolibri.Utils.DataTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaRecorder;

public final class KolibriDevice {
    private static volatile KolibriDevice bonded;

    public final boolean v2;
    public volatile int bpm = 72, charge = 90;
    /** Frames numbered skipFrom .. skipFrom + skipCount - 1 are not sent (V1 sends them when the app asks). */
    public volatile int skipFrom = -1, skipCount;
    /** Before frame silentAt the device goes silent for silentMillis, as out of range. */
    public volatile int silentAt = -1;
    public volatile long silentMillis;
    /** Frames a second (V2 31.25, V1 100 in real time); 0: as fast as the link takes them. */
    public volatile double framesPerSecond;
    /** Noise of a loose electrode, in mV, and a spike of up to noiseSpike mV every 1.5 s. */
    public volatile double noise, noiseSpike;
    /** V2: reports the electrodes off before its first ECG frame. */
    public volatile boolean electrodesOff;
    /** The commands received: V1 command bytes, V2 single bytes. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean streaming, off;
    private int next;
    private long started;

    private KolibriDevice(boolean v2) {
        this.v2 = v2;
        next = v2 ? 0 : 1;
    }

    /** Pairs a device of this name with the (enabled) default adapter. */
    public static KolibriDevice bond(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:16:A4:4B:0B:01");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        shadow.setBondedDevices(Collections.singleton(device));
        return bonded = new KolibriDevice(name.contains("2"));
    }

    /** Every socket to the bonded device is a new one, served by the device. */
    @Implements(BluetoothDevice.class)
    public static class Link extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is off");
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            KolibriDevice device = bonded;
            Thread serve = new Thread(() -> device.serve(socket), "Kolibri device");
            serve.setDaemon(true);
            serve.start();
            return socket;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Implements(MediaRecorder.class)
    public static class Room extends ShadowMediaRecorder {
        public static volatile int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket link = Shadow.extract(socket);
        InputStream in = link.getOutputStreamSink();
        OutputStream out = link.getInputStreamFeeder();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try {
            for (int i = 0; !socket.isConnected(); i++) {
                if (i > 1000) return;
                Thread.sleep(5);
            }
            out.write(0);
            while (socket.isConnected() && !off && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                int n = in.available();
                if (n > 0) {
                    byte[] bytes = new byte[n];
                    received.write(bytes, 0, in.read(bytes));
                    received = answer(received.toByteArray(), out);
                } else if (!streaming || framesPerSecond > 0 && System.currentTimeMillis() < started + (long) (1000 * next / framesPerSecond)) {
                    Thread.sleep(2);
                } else if (next == silentAt) {
                    silentAt = -1;
                    Thread.sleep(silentMillis);
                } else {
                    if (next < skipFrom || next >= skipFrom + skipCount) out.write(ecg(next, 5));
                    next++;
                }
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the app has closed its end of the link
        }
    }

    /** Answers the complete commands in the bytes received; returns what is left of an incomplete one. */
    private ByteArrayOutputStream answer(byte[] b, OutputStream out) throws IOException {
        int i = 0;
        if (v2) {
            for (; i < b.length; i++) {
                commands.add((int) b[i]);
                if (b[i] == 0x10) out.write(v2Frame(16, 22));
                if (b[i] == 0x02 && !streaming) start(out);
                if (b[i] == 0x03) streaming = false;
                if (b[i] == 0x12) off = true;
            }
        } else {
            while (i + 12 <= b.length) {
                if ((b[i] & 0xFF) != 0xAA || b[i + 1] != (byte) 0xF0) {
                    i++;
                    continue;
                }
                int length = b[i + 9] + (b[i + 9] > 0 ? 14 : 12);
                if (i + length > b.length) break;
                commands.add((int) b[i + 8]);
                switch (b[i + 8]) {
                    case 0x01:
                        out.write(v1Frame(0x01, 6, new byte[]{0, 1, (byte) charge, 0, 0, 0}));
                        break;
                    case 0x02:
                        out.write(v1Frame(0x02, 16, "KOLIBRI-V1-00001".getBytes()));
                        break;
                    case 0x04:
                        if (b[i + 12] == 1) start(out);
                        else streaming = false;
                        break;
                    case 0x06:
                        off = true;
                        break;
                    case 0x16: // lost frames: a count, then first and last number of each range, all LE
                        for (int r = 0; r < DataTypes.ByteToIntLE(new byte[]{b[i + 12], b[i + 13], b[i + 14], b[i + 15]}); r++) {
                            int at = i + 16 + 8 * r;
                            int first = DataTypes.ByteToIntLE(new byte[]{b[at], b[at + 1], b[at + 2], b[at + 3]});
                            int last = DataTypes.ByteToIntLE(new byte[]{b[at + 4], b[at + 5], b[at + 6], b[at + 7]});
                            for (int k = first; k <= last; k++) out.write(ecg(k, 0x17));
                        }
                        break;
                }
                i += length;
            }
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(b, i, b.length - i);
        return rest;
    }

    private void start(OutputStream out) throws IOException {
        if (v2 && electrodesOff && next == 0) out.write(v2Frame(4, 9));
        started = System.currentTimeMillis() - (long) (framesPerSecond > 0 ? 1000 * next / framesPerSecond : 0);
        streaming = true;
    }

    /** ECG frame number k: V2 type 2 with 64 samples as int32 LE offset by 2^23; V1 command 5 (or 0x17 resent) with 20 as int24 BE. */
    private byte[] ecg(int k, int command) {
        if (!v2) {
            byte[] payload = new byte[64];
            for (int i = 0; i < 20; i++) {
                int s = sample(k * 20L + i);
                payload[3 * i] = (byte) (s >> 16);
                payload[3 * i + 1] = (byte) (s >> 8);
                payload[3 * i + 2] = (byte) s;
            }
            System.arraycopy(DataTypes.IntToByteLost(k), 0, payload, 60, 4);
            return v1Frame(command, 64, payload);
        }
        byte[] f = v2Frame(2, 271);
        f[7] = (byte) k;
        f[8] = (byte) (k >> 8);
        f[9] = (byte) charge;
        f[11] = (byte) 7200;
        f[12] = (byte) (7200 >> 8);
        for (int i = 0; i < 64; i++) System.arraycopy(DataTypes.IntToByteLost(sample(k * 64L + i) + (1 << 23)), 0, f, 13 + 4 * i, 4);
        return DataTypes.GetCrcV2(f);
    }

    /** V2 frame of the given type and total length: preamble, length, type, body (info: data length 256), checksum. */
    private static byte[] v2Frame(int type, int length) {
        byte[] f = new byte[length];
        System.arraycopy(new byte[]{(byte) 0xFA, (byte) 0xFF, 0x00, (byte) 0xFF, (byte) length, (byte) (length >> 8), (byte) type}, 0, f, 0, 7);
        if (type == 16) f[16] = 1;
        return DataTypes.GetCrcV2(f);
    }

    /** V1 frame: preamble, header (command at 8, payload length at 9, header checksum), payload and its checksum. */
    private static byte[] v1Frame(int command, int length, byte[] payload) {
        byte[] f = new byte[12 + length + 2];
        System.arraycopy(new byte[]{(byte) 0xAA, (byte) 0xF0, 0x55, 0x0F, 0, 0, 0, 0, (byte) command, (byte) length}, 0, f, 0, 10);
        System.arraycopy(payload, 0, f, 12, length);
        return DataTypes.GetCrcFULL(DataTypes.GetCrc12(f));
    }

    /** Sample n in counts: Gaussian P, Q, R, S and T waves of one beat, plus the noise asked for. */
    private int sample(long n) {
        long beat = 120000 / bpm;
        double t = (n % beat) / 2000.0, mv = 0;
        double[] waves = {0.2, 0.15, 0.025, 0.37, -0.1, 0.008, 0.4, 1.2, 0.01, 0.43, -0.25, 0.008, 0.65, 0.3, 0.05};
        for (int w = 0; w < waves.length; w += 3) mv += waves[w + 1] * Math.exp(-Math.pow((t - waves[w]) / waves[w + 2], 2) / 2);
        mv += (0.01 + noise) * gauss(n) + (n % 3000 == 0 ? noiseSpike * gauss(n + 1) : 0);
        return (int) Math.round(mv * 16000 / 2.45);
    }

    /** Unit Gaussian noise, the same for the same sample (a resent frame is the frame lost). */
    private static double gauss(long n) {
        long h = n * 0x9E3779B97F4A7C15L;
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 32;
            sum += (h >>> 11) * 0x1.0p-53;
        }
        return (sum - 2) * Math.sqrt(3);
    }
}
