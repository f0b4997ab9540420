/*
 * Manages a Bluetooth RFCOMM link to a bonded device whose name contains "Kolibri" and runs either
 * an ECG recording session or a firmware flash over it. It also parses incoming bytes into frames
 * for two wire protocols and writes the recorded ECG and a metadata string to app files. btInit
 * must run first: it picks the device, connects with retries and builds the listener, reader,
 * lost-check and noise threads, which startTest or startNewKolibri then start alongside a
 * command-sending thread. The threads and this class coordinate only through the public volatile
 * fields, and report progress to the UI as integer codes on handler. stopBluetooth tears the link
 * down and nulls the adapter and buffers, so btInit must run again before any reuse.
 */
package com.solrolix.kolibri;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.solrolix.kolibri.Utils.DataTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math3.transform.FastFourierTransformer;

public class BluetoothModule{

    public FastFourierTransformer fft;

    public BluetoothAdapter bluetoothAdapter;
    public Set<BluetoothDevice> pairedDevices;
    /**
     * Every socket in btInit and socketReset is opened against this one service UUID, whether
     * secure or insecure.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so all instances share it. btInit makes at most this many connection attempts; with
     * 3, attempts 1, 2 and 3 fail and the loop exits.
     */
    public static int reconnect_retries = 3;
    public BluetoothSocket btSocket;
    public BluetoothDevice device;
    /**
     * Filled by btInit with the addresses of every bonded device whose name contains "Kolibri";
     * only index 0 is ever connected to.
     */
    public ArrayList<String> address;
    /**
     * Assigned only when the bonded set is non-empty, so with no bonded devices it keeps its
     * previous value (0 on a fresh instance) and btInit sends handler code 3.
     */
    public int pairedKol;
    public Thread btListenThread;
    public Thread btReadThreadTest;
    public Thread btLostCheck;
    public Thread noiseCheck;

    public Message handlerMessage;

    /**
     * When true, stopBluetooth closes the socket without first sending the stop and power-off
     * commands.
     */
    public volatile boolean off = false;
    public volatile boolean flag_disconnect = false;
    public volatile int flag_disconnect_countdown = 5;

    public InputStream inputStream;
    /**
     * Set by socketReset while the socket is being replaced and cleared again on a successful
     * reconnect or by btListenThreadgo.
     */
    public volatile boolean btListenThreadPause = false;
    public volatile boolean btListenThreadIdle = true;
    /**
     * The command thread in startTest also polls this, so clearing it makes that thread abandon
     * its wait loops.
     */
    public volatile boolean btListenThreadRunning = true;

    /**
     * Roughly 12 MB allocated with every instance (160000 rows of 75 bytes); saveEcgToFile and
     * stopBluetooth set it to null, so a new instance is needed before recording again.
     */
    public volatile byte[][] uberBufferMassive = new byte[160000][75];
    public volatile boolean btReadThreadIdle = true;
    public volatile boolean btReadThreadRunning = true;

    /**
     * Template for a lost-packet request; requestLostPackets copies only its first 12 bytes and
     * builds the rest itself.
     */
    public byte[] requestLostPacket = {(byte) 0xAA, (byte) 0xF0, (byte) 0x55, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x16, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00};
    /**
     * Protocol V1 commands begin with the same four bytes as PREAMBULA and are sent through
     * sendMessage or sendMessageFull, which add checksums; the V2 commands below are single bytes
     * sent as they are.
     */
    public byte[] status = new byte[]{(byte) 0xAA, (byte) 0xF0, 0x55, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00};
    public byte[] serialNumber = new byte[]{(byte) 0xAA, (byte) 0xF0, 0x55, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00};
    public byte[] ecg_on = new byte[]{(byte) 0xAA, (byte) 0xF0, 0x55, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00};
    public byte[] ecg_off = new byte[]{(byte) 0xAA, (byte) 0xF0, 0x55, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00};
    public byte[] powerOff = new byte[]{(byte) 0xAA, (byte) 0xF0, 0x55, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00};
    public byte[] ecg_offV2 = new byte[]{0x03};
    public byte[] powerOffV2 = new byte[]{0x12};
    public volatile int testType = 0;

    /**
     * These initial values are what saveEcgToFile writes into the data string if nothing replaces
     * them before saving.
     */
    public volatile int deviceSerialNumber = 999;
    public volatile int firmwareVersion = 888;

    public volatile byte[][] ecgData = null;

    public static int disconnectThreshold = 5;

    public volatile int lastEcgPacketNum = 0;
    public volatile int lastEcgPacketNumLost = 0;
    public volatile int prevEcgPacketNum = 0;
    public volatile int ecgPacketCounter = 0;
    public volatile int packetNum = 0;
    public volatile int disconnetsCounter = 0;
    public volatile int LOST_COUNTER = 0;
    public volatile int lostAtStart = 0;
    public int LOST_COUNTER_THRESHOLD = 20;
    public double fl_50hz = 49.0, fu_50hz = 51.0, fl_60hz = 59.0, fu_60hz = 61.0, fu_bp = 0.7;
    public int fs = 2000;
    public int noise_window = 32768;
    public int minutesShort = 2;
    public static int offsetSeconds = 12;
    /**
     * Computed once at construction from the static offsetSeconds: 12 * 31.25 = 375 packets, which
     * equals 12 seconds at packetsPerMinute (1875 / 60 = 31.25 per second). Changing offsetSeconds
     * later does not update it.
     */
    public int startOffset = (int) (offsetSeconds * 31.25);
    public int minutesFull = 5;
    public int packetsPerMinute = 1875;
    public Double max;
    public long startTime = 0L;

    public volatile int lostCounter = 99999999;
    public volatile int averageLost = 0;

    public volatile boolean requestLostPacketSent = false;

    // test length in packets (protocol V1 / protocol V2)
    public int dlitelnost = 12500;
    /**
     * Defaults to 375 + 3750 = 4125, that is startOffset plus two minutes at 1875 packets per
     * minute; startTest overwrites it for each test type.
     */
    public int dlitelnostV2 = startOffset + 3750;
    public volatile long timeLastAskForLost = 0L;
    public volatile long timeLastResetSocket = 0L;
    public volatile int dataLength = 0;

    public volatile int biggerpacketNum = 0;

    public volatile int atd = 0;

    public volatile byte[][] kolibriFirmware;

    /**
     * When true, socketReset leaves the socket alone, and the V1 command thread stops polling
     * status and shuts down.
     */
    public volatile Boolean ecgReady = false;
    public volatile Boolean saveEcgToFileSucess = false;
    public volatile byte[] ecgDataByteBuffer;


    /**
     * Sized once from the initial dlitelnost, giving 12500 + 7500 = 20000 entries; it is not
     * resized when startTest changes dlitelnost. Entries come in pairs, range start then range
     * end, and sequenceCounter counts entries rather than pairs.
     */
    public volatile int sequence[] = new int[dlitelnost + 7500];
    public volatile int sequenceCounter = 0;

    public volatile int GLOBAL_LISTEN_COUNTER = 0;
    public volatile int GLOBAL_READ_COUNTER = 0;

    public volatile boolean flag_ok = false;

    public volatile boolean flagLowPower = false;
    public volatile boolean flagCanceled = false;
    public volatile boolean flag_flashStarted = false;

    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor sharedPrefEditor;
    /**
     * Nested maps keyed usertype, then user id, then patient id, then test id; persisted encrypted
     * as needtosend.dt by needToSendSave and read back by needToSendRead.
     */
    public volatile LinkedHashMap needtosend = null;
    public volatile LinkedHashMap testMap = null;
    public volatile LinkedHashMap patientMap = null;
    public volatile LinkedHashMap userMap = null;
    public volatile double customGlucose;
    public volatile int customsBP, customdBP;


    public volatile Handler handler;
    public volatile Handler plotHandler;
    public Context appcontext;

    public boolean btConnectedToKolibri = false;

    public volatile int zaryad = 0;
    public volatile byte[] davlenie = new byte[2];
    public volatile byte button = 0;
    public volatile byte[] serial = new byte[16];
    public volatile boolean flag_serial = false;

    public volatile int modeGlobal = 1;

    /**
     * requestLostPackets only ever uses row 0, overwriting it on each call.
     */
    public volatile byte[][] lostPacketsRequests = new byte[10000][74];
    public volatile int lostPacketsRequestsCounter = 0;

    /**
     * The V1 parser matches these four bytes but does not store them; the V2 parser also copies
     * its preamble into message[0..3].
     */
    public byte[] PREAMBULA = new byte[]{(byte) 0xAA, (byte) 0xF0, 0x55, 0x0F};
    public byte[] PREAMBULAV2 = new byte[]{(byte) 0xFA, (byte) 0xFF, 0x00, (byte) 0xFF};
    /**
     * Count, ReceiveCount, length, FlagPreambulaOK, message, flagreceived and RxDataCount are the
     * parsers' state between calls, so only one stream of bytes may be fed through readByte or
     * readByteV2 at a time.
     */
    public volatile int Count = 0;
    public volatile int length = 0;
    public volatile boolean FlagPreambulaOK = false;
    public volatile byte[] message = new byte[512];
    public volatile int flagreceived = 0;
    public volatile int RxDataCount = 0;
    public volatile int ReceiveCount = 0;

    /**
     * saveEcgToFile waits, with no timeout, until this becomes true before it reads the custom
     * glucose and pressure values.
     */
    public volatile boolean flagCustomGlk = false;

    /**
     * Read only by the V2 command thread that btReadThreadTest builds but never starts; no byte
     * layout is known for these messages, so they stay null.
     */
    public volatile int commandCounter = -1, oldSerialNumber = 0;
    public byte[] serialMessageV2, compareSerialMessageV2, setRtcMessageV2, setAnalogSignalForwarding_offV2;
    public volatile boolean isConnected = false, flag_newMessageForCommunicationReceived = false;
    public OutputStream outputStreamV2;
    public volatile long lastMessageTime = 0L;




    /**
     * Stores the handlers and context and opens the "Klbr" preferences; nothing touches Bluetooth
     * until btInit.
     */
    public BluetoothModule(Handler handler, Handler plotHandler, Context appcontext) {

        this.handler = handler;
        this.plotHandler = plotHandler;
        this.appcontext = appcontext;

        sharedPreferences = this.appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
        sharedPrefEditor = sharedPreferences.edit();

    }

    // builds one request for the lost packet ranges collected in sequence and sends it
    public static boolean requestLostPackets(BluetoothModule module) {
        // A new 74-byte array is all zero, so after the 12 header bytes are copied every byte from
        // index 12 on starts as zero.
        byte[] request = new byte[74];
        System.arraycopy(module.requestLostPacket, 0, request, 0, 12);
        boolean sent;
        // Integer division means up to 15 entries pass this test. With more entries nothing is
        // sent, but the counters below are still reset, so those ranges are dropped.
        if (module.sequenceCounter / 2 <= 7) {
            request[9] = (byte) ((module.sequenceCounter + 1) * 4);
            for (int i = 0; i < module.sequenceCounter; i += 2) {
                // Bytes 12..15 are still zero on the first pass only, so the number of ranges
                // (sequenceCounter / 2) is written exactly once.
                if (DataTypes.ByteToInt4(request[15], request[14], request[13], request[12]) == 0) {
                    byte[] rangesCount = DataTypes.IntToByteLost(module.sequenceCounter / 2);
                    for (int j = 0; j < 4; j++) {
                        request[j + 12] = rangesCount[j];
                    }
                }
                // Entry i goes to byte 16 + 4*i. For two ranges (sequenceCounter 4), start 0 lands
                // at bytes 16..19, end 0 at 20..23, start 1 at 24..27 and end 1 at 28..31.
                byte[] rangeStart = DataTypes.IntToByteLost(module.sequence[i]);
                for (int j = 0; j < 4; j++) {
                    request[i * 4 + (j + 16)] = rangeStart[j];
                }
                int next = i + 1;
                byte[] rangeEnd = DataTypes.IntToByteLost(module.sequence[next]);
                for (int j = 0; j < 4; j++) {
                    request[next * 4 + (j + 16)] = rangeEnd[j];
                }
            }
            request[9] = 60;
            // Both checksums are computed after byte 9 gets its final value, so they cover it.
            DataTypes.GetCrc12(request);
            DataTypes.GetCrcFULL(request);
            // sendMessageFull runs GetCrc12 and GetCrcFULL on the packet again before writing it.
            System.arraycopy(request, 0, module.lostPacketsRequests[0], 0, 74);
            sent = module.sendMessageFull(module.lostPacketsRequests[0]);
        } else {
            sent = false;
        }
        // Cleared whether or not the request went out, so the next batch of ranges starts from an
        // empty sequence.
        module.lostPacketsRequestsCounter = 0;
        module.sequenceCounter = 0;
        return sent;
    }

    public static boolean requestLostPacketsOf(BluetoothModule module) {
        return requestLostPackets(module);
    }

    // asks at once for the ranges that the reader thread has just added to sequence
    public void sendLostPacketsRequest() {
        requestLostPacketSent = requestLostPackets(this);
    }

    public int parsePacketFlow(byte b) {
        return readByte(this, b);
    }

    public int parsePacketFlowV2(byte b) {
        return readByteV2(this, b);
    }

    /**
     * Validation run (test 7) and the device's type 18 frame: checks the answer's length, which
     * reports 16386, 16388 or 16400 to the handler, and appends the whole frame, as received, to
     * files/informative.dat.
     */
    public void writeInformativePacketDataToFile(int type, byte[] msg) {
        checkAnswer(this, type, msg);
        try (FileOutputStream out = new FileOutputStream(new File(appcontext.getFilesDir(), "informative.dat"), true)) {
            out.write(msg, 0, DataTypes.ByteToInt(msg[5], msg[4]));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // feeds one received byte into the protocol V1 frame parser:
    // 1 - frame complete, 2 - header CRC error, 3 - data CRC error, 0 - in progress
    public static int readByte(BluetoothModule module, byte b) {
        // Position is restored from ReceiveCount and saved back at the end, so state survives
        // across calls, one byte per call.
        module.Count = module.ReceiveCount;
        // Preamble stage: each matching byte advances Count, and a mismatch drops back to 0. The
        // mismatching byte is not re-tested as a possible first preamble byte. flagreceived
        // returns to 0 here, so 1, 2 or 3 is returned on one call only.
        if (!module.FlagPreambulaOK) {
            module.flagreceived = 0;
            if (b != module.PREAMBULA[module.Count++]) {
                module.Count = 0;
            }
            if (module.Count == 4) {
                // Count restarts at 0, so the 8 header bytes after the preamble fill
                // message[0..7].
                module.Count = 0;
                module.FlagPreambulaOK = true;
            }
        } else if (module.Count < 8) {
            module.message[module.Count++] = b;
            if (module.Count == 8) {
                // The header checksum is compared with header bytes 6 and 7; message[5] holds the
                // payload length.
                if (DataTypes.returnGetCrc12(module.message)
                        == DataTypes.ByteToInt(module.message[7], module.message[6])) {
                    // A zero length means the frame ends with its header. A negative value, which
                    // is any length byte of 0x80 or above because Java bytes are signed, is
                    // reported as 3. Otherwise payload collection begins and Count stays at 8,
                    // which routes later bytes to the branches below.
                    if (module.message[5] == 0) {
                        module.Count = 0;
                        module.FlagPreambulaOK = false;
                        module.flagreceived = 1;
                    } else if (module.message[5] < 0) {
                        module.Count = 0;
                        module.FlagPreambulaOK = false;
                        module.flagreceived = 3;
                    } else {
                        module.RxDataCount = 0;
                    }
                } else {
                    module.Count = 0;
                    module.FlagPreambulaOK = false;
                    module.flagreceived = 2;
                }
            }
        } else if (module.RxDataCount < module.message[5]) {
            // Payload bytes are stored from message[8] onward.
            module.message[module.RxDataCount++ + 8] = b;
        } else {
            // After the payload, two more bytes are stored as its checksum. For length 3, the
            // payload fills message[8..10], the checksum lands in message[11..12], and the check
            // runs once RxDataCount reaches 5.
            module.message[module.RxDataCount++ + 8] = b;
            if (module.RxDataCount == module.message[5] + 2) {
                // The full checksum is compared with the two bytes right after the payload, at
                // indexes length + 8 and length + 9.
                if (DataTypes.returnCrcFULL(module.message) == DataTypes.ByteToInt(module.message[module.message[5] + 9],
                        module.message[module.message[5] + 8])) {
                    module.flagreceived = 1;
                } else {
                    module.flagreceived = 3;
                }
                module.FlagPreambulaOK = false;
                module.Count = 0;
            }
        }
        module.ReceiveCount = module.Count;
        return module.flagreceived;
    }

    // feeds one received byte into the protocol V2 frame parser:
    // 1 - frame complete, 3 - CRC error, 0 - in progress
    public static int readByteV2(BluetoothModule module, byte b) {
        // Unlike readByte, Count is not reset after the preamble, so the whole frame, preamble
        // included, lands in message from index 0 and the checksum check sees it all.
        module.Count = module.ReceiveCount;
        if (!module.FlagPreambulaOK) {
            module.flagreceived = 0;
            // A mismatching byte is neither stored nor re-tested as the start of a new preamble.
            if (b != module.PREAMBULAV2[module.Count]) {
                module.Count = 0;
            } else {
                module.message[module.Count++] = b;
            }
            if (module.Count == 4) {
                module.FlagPreambulaOK = true;
            }
        } else if (module.Count < 6) {
            module.message[module.Count++] = b;
        } else if (module.length == 0 && module.Count == 6) {
            module.message[module.Count++] = b;
            module.length = DataTypes.ByteToInt(module.message[5], module.message[4]);
            // Count is already 7 here, so lengths under 8 or over the 512-byte buffer are rejected
            // with code 3 and the parser goes back to hunting for the preamble.
            if (module.length < module.Count + 1 || module.length > module.message.length) {
                module.flagreceived = 3;
                module.FlagPreambulaOK = false;
                module.Count = 0;
                module.length = 0;
            }
        } else if (module.Count < module.length - 2) {
            module.message[module.Count++] = b;
        } else {
            module.message[module.Count++] = b;
            if (module.Count == module.length) {
                // CheckCRCV2 is given the whole buffer, preamble included.
                if (DataTypes.CheckCRCV2(module.message)) {
                    module.flagreceived = 1;
                } else {
                    module.flagreceived = 3;
                }
                module.FlagPreambulaOK = false;
                module.Count = 0;
                module.length = 0;
            }
        }
        module.ReceiveCount = module.Count;
        return module.flagreceived;
    }

    // checks the length of the device's answer to a command and reports the result to the handler
    public static boolean checkAnswer(BluetoothModule module, int command, byte[] answer) {
        // Only answer bytes 4 and 5 carry the length; the two upper bytes are forced to zero
        // before ByteToIntLE is applied.
        byte[] lengthBytes = new byte[4];
        lengthBytes[0] = answer[4];
        lengthBytes[1] = answer[5];
        lengthBytes[2] = 0;
        lengthBytes[3] = 0;
        int answerLength = DataTypes.ByteToIntLE(lengthBytes);
        int what;
        boolean ok;
        // Each known command maps to handler code 16384 + command: 2 gives 16386, 4 gives 16388
        // and 16 gives 16400. Any other command returns false without sending a message.
        switch (command) {
            case 2:
                what = 16386;
                // For command 2 the expected length depends on dataLength, so dataLength must hold
                // the current value before this is called.
                ok = answerLength == module.dataLength + 6 + 2 + 7;
                break;
            case 4:
                what = 16388;
                ok = answerLength == 9;
                break;
            case 16:
                what = 16400;
                ok = answerLength == 22;
                break;
            default:
                return false;
        }
        // The Boolean result is the message's obj, so the handler receives both the command's code
        // and whether the length matched.
        module.handlerMessage = Message.obtain(module.handler, what, ok);
        module.handler.sendMessage(module.handlerMessage);
        return ok;
    }

    /**
     * Returns null when needtosend.dt does not exist; saveEcgToFile treats null as a cue to build
     * a fresh nested map.
     */
    public static LinkedHashMap needToSendRead(Context appcontext){
        LinkedHashMap linkedHashMap = null;
        File file = new File(appcontext.getFilesDir(), "needtosend.dt");
        if (file.exists()){
            linkedHashMap = (LinkedHashMap) KolibriApp.cryptoUtils.decryptObjectFromFileData(file, appcontext);
        }

        return linkedHashMap;
    }

    /**
     * Replaces needtosend.dt with a plain Java serialization of the map and then encrypts the file
     * in place.
     */
    public static boolean needToSendSave(HashMap hashMap, Context appcontext){
        OutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        boolean ret = true;
        File file = new File(appcontext.getFilesDir(), "needtosend.dt");
        if (file.exists())
            file.delete();


        try {
            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(hashMap);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Encryption runs even when writing failed, and its outcome does not affect the returned
        // value, which reflects only the write.
        KolibriApp.cryptoUtils.encryptFile(file, appcontext);



        return ret;
    }


    /**
     * Finds the device, connects, and on success builds but does not start the four worker
     * threads. Thread objects can be started only once, and every call creates new ones, so each
     * startTest or startNewKolibri needs a fresh btInit.
     */
    public final boolean btInit() {
        address = new ArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is stopped because an ongoing scan interferes with RFCOMM connection attempts.
        if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();

        // Off or turning off triggers enable(); turning on only waits. In every case there is a
        // 100 ms pause, then a wait of up to 5 s while the adapter is turning on, before the bonded
        // devices are read.
        if (getBtState() != BluetoothAdapter.STATE_ON) {
            switch (getBtState()) {
                case BluetoothAdapter.STATE_TURNING_ON:

                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bluetoothAdapter.enable();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    bluetoothAdapter.enable();
                    break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < 50 && getBtState() == BluetoothAdapter.STATE_TURNING_ON; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() != 0) {
            int kol = 0;
            for (BluetoothDevice bondedDevice : pairedDevices) {
                if (bondedDevice.getName().contains("Kolibri")) {
                    address.add("" + bondedDevice.getAddress());
                    kol++;
                    // modeGlobal ends up set by the last matching device in iteration order (2 if
                    // its name contains "2", else 1), while the connection below always uses the
                    // first address.
                    if (bondedDevice.getName().contains("2"))
                        modeGlobal = 2;
                    else
                        modeGlobal = 1;
                }
            }

            pairedKol = kol;
        }

        if (pairedKol == 0)
            handler.sendEmptyMessage(3);
        else {
            int reconnect = 0;
            do {
                device = bluetoothAdapter.getRemoteDevice(address.get(0));

                // Protocol 1 uses a secure (authenticated) socket and protocol 2 an insecure one;
                // mode 2 nests the connect so a failure to create the socket also counts as a
                // failed attempt.
                switch (modeGlobal) {
                    case 1:
                        try {
                            btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            btSocket.connect();
                            btConnectedToKolibri = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            btConnectedToKolibri = false;
                        }
                        break;

                    case 2:
                        try {
                            btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);

                            try {
                                btSocket.connect();
                                btConnectedToKolibri = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                btConnectedToKolibri = false;
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            btConnectedToKolibri = false;
                        }

                        break;
                }

                if (btConnectedToKolibri) {
                    //cancel "while" and treat device as successfully connected
                    reconnect = BluetoothModule.reconnect_retries + 100;
                } else {
                    //device not connected, trying reconnection
                    if (btSocket != null) {
                        try {
                            btSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    reconnect++;
                }
            } while (reconnect < BluetoothModule.reconnect_retries);
            String forDebugOnly = device.getAddress();
        }
        // Handler code 60 reports that every connection attempt failed; code 3 above reports that
        // no matching device is bonded.
        if (btConnectedToKolibri) {
            // The listener gets top priority and the other three get minimum priority, so under
            // load incoming bytes are read ahead of processing.
            btListenThread = new Thread(new BluetoothListenRunnable(this));
            btListenThread.setPriority(Thread.MAX_PRIORITY);

            btReadThreadTest = new Thread(new BluetoothReadRunnable(this));
            btReadThreadTest.setPriority(Thread.MIN_PRIORITY);

            btLostCheck = new Thread(new BluetoothSignalLossRunnable(this));
            btLostCheck.setPriority(Thread.MIN_PRIORITY);

            noiseCheck = new Thread(new SignalAnalysisRunnable(this));
            noiseCheck.setPriority(Thread.MIN_PRIORITY);

        } else
            handler.sendEmptyMessage(60);
        return btConnectedToKolibri;

    }

    /**
     * The worker threads read these flags; clearing the pause here also undoes a pause left set by
     * socketReset.
     */
    public void btListenThreadgo() {
        btListenThreadIdle = false;
        if (btListenThreadPause) {
            btListenThreadPause = false;
        }
        btListenThreadRunning = true;
    }

    public void btReadThreadgo() {
        btReadThreadIdle = false;
        btReadThreadRunning = true;
    }

    /**
     * Must run before startNewKolibri, whose flashing thread walks kolibriFirmware. If the asset
     * cannot be read, the field is left unchanged and returned as it was.
     */
    public byte[][] prepairFirmwareFlash(int mode) {
        String filename;
        switch (mode) {
            case 1:
                filename = "proshivka.bin";
                break;
            case 2:
                filename = "noBlink.bin"; //without led blink
                break;
            default:
                filename = "Blink.bin";
                break;
        }
        byte[] buffer = null;
        InputStream is;
        try {
            is = appcontext.getAssets().open(filename);
            // available() is taken as the asset's full size, and a single read() is expected to
            // fill the buffer.
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (buffer != null) {
            // split the firmware into 255-byte blocks, each starting with a 0xFF marker and passed through firmwareCRC
            int firmwareLength = buffer.length;
            // A 600-byte image gives 600 / 255 = 2 full blocks and a remainder of 90, so three
            // rows; the final row is always added and is zero-padded, even when the remainder is
            // 0.
            int firmwareLengthFull = firmwareLength / 255;
            int firmwareLengthlast = firmwareLength % 255;
            byte ppp[] = new byte[258];
            kolibriFirmware = new byte[firmwareLengthFull + 1][258];

            for (int i = 0; i < firmwareLengthFull; i++) {
                System.arraycopy(buffer, i * 255, ppp, 1, 255);
                ppp[0] = (byte) 0xFF;
                System.arraycopy(DataTypes.firmwareCRC(ppp), 0, kolibriFirmware[i], 0, 258);
            }
            Arrays.fill(ppp, (byte) 0);
            System.arraycopy(buffer, firmwareLengthFull * 255, ppp, 1, firmwareLengthlast);
            ppp[0] = (byte) 0xFF;
            System.arraycopy(DataTypes.firmwareCRC(ppp), 0, kolibriFirmware[firmwareLengthFull], 0, 258);
        }
        return kolibriFirmware;
    }

    /**
     * Writes the recording to an ECG file and a metadata string to an encrypted data file, and
     * records the test in the needtosend index. type_record 1 and 9 choose per-user file names;
     * any other value uses the fixed default names and leaves the index alone.
     */
    public boolean saveEcgToFile(int type_record) {
        String ecgfname = "jsonecg.inp";
        String datafname = "lastdata.dt";
        // This fixed-name copy is deleted first; protocol 2 recreates it by copying the new ECG
        // file.
        File file = new File(appcontext.getFilesDir(), "jsonecg.inp");
        if (file.exists())
            file.delete();

        sharedPreferences = appcontext.getSharedPreferences("Klbr", Context.MODE_PRIVATE);
        sharedPrefEditor = sharedPreferences.edit();

        int selfpatient = appcontext.getSharedPreferences("l", Context.MODE_PRIVATE).getInt("selfpatient", 0);
        String userid = appcontext.getSharedPreferences("l", Context.MODE_PRIVATE).getString("user_id", "");
        int usertype = appcontext.getSharedPreferences("l", Context.MODE_PRIVATE).getInt("user_type", 0);
        int testid = 0;
        int ecgseria = 0;

        // Handler code 2 is sent before the wait below; the loop polls every 200 ms with no
        // timeout, so this must not run on the thread responsible for setting flagCustomGlk.
        handler.sendEmptyMessage(2);

        while (!flagCustomGlk) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        needtosend = needToSendRead(appcontext);
        if (needtosend == null) {
            LinkedHashMap newTestMap = new LinkedHashMap();
            LinkedHashMap newPatientMap = new LinkedHashMap();
            newPatientMap.put(selfpatient, newTestMap);
            userMap = new LinkedHashMap();
            userMap.put(userid, newPatientMap);
            needtosend = new LinkedHashMap();
            needtosend.put(usertype, userMap);
        }
        Date date = new Date();
        // Both formats use the default time zone; "Z" yields the numeric offset such as +0300,
        // which goes into the data string next to the local time.
        SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String Date = date.toString();
        Date = dataformat.format(date);
        Date = Date + "";

        SimpleDateFormat zoneformat = new SimpleDateFormat("Z");
        String zonetime = zoneformat.format(date);
        zonetime = zonetime + "";

        switch (type_record) {
            case 1:
                // ecgseria is still 0 here, so the stored counter becomes 2.
                sharedPrefEditor.putInt("ecgCounter", ecgseria + 2);
                sharedPrefEditor.commit();
                if (!needtosend.containsKey(usertype)) {
                    needtosend.put(usertype, new LinkedHashMap());
                }

                userMap = (LinkedHashMap) needtosend.get(usertype);
                if (userMap.containsKey(userid)) {
                    patientMap = (LinkedHashMap) userMap.get(userid);
                } else {
                    patientMap = new LinkedHashMap();

                }


                // Type 1 discards the patient's earlier test entries, keeps only {1: time}, and
                // uses fixed names such as "u7" + 3 + "ecg1.inp" = "u73ecg1.inp".
                if (patientMap.containsKey(selfpatient)) {
                    patientMap.remove(selfpatient);

                }

                testMap = new LinkedHashMap();
                testMap.put(1, Date);

                patientMap.put(selfpatient, testMap);
                userMap.put(userid, patientMap);
                needtosend.put(usertype, userMap);
                ecgfname = userid + selfpatient + "ecg1.inp";
                datafname = userid + selfpatient + "data1.dt";
                needToSendSave(needtosend, appcontext);
                break;

            default:
                break;
            case 9:
                if (!needtosend.containsKey(usertype)) {
                    needtosend.put(usertype, new LinkedHashMap());
                }

                userMap = (LinkedHashMap) needtosend.get(usertype);
                if (userMap.containsKey(userid)) {
                    patientMap = (LinkedHashMap) userMap.get(userid);
                } else {
                    patientMap = new LinkedHashMap();

                }


                if (patientMap.containsKey(selfpatient)) {
                    testMap = (LinkedHashMap) patientMap.get(selfpatient);
                } else {
                    testMap = new LinkedHashMap();

                }

                testid = 0;
                if (!testMap.isEmpty()) {
                    // Keys are the Integer test ids put by both branches. With keys {1, 2} the new
                    // test is 3, giving files ending "ecg3.inp" and "data3.dt" and an entry
                    // holding the time and both names.
                    testid = (int) Collections.max(testMap.keySet());
                }
                ecgseria = sharedPreferences.getInt("ecgCounter", 1);
                ecgfname = userid + selfpatient + "ecg" + (testid + 1) + ".inp";
                datafname = userid + selfpatient + "data" + (testid + 1) + ".dt";
                ecgseria += 1;
                sharedPrefEditor.putInt("ecgCounter", ecgseria);
                sharedPrefEditor.commit();

                HashMap hashMap = new HashMap();
                hashMap.put("time", Date);
                hashMap.put("pdatafile", datafname);
                hashMap.put("ecgfile", ecgfname);
                testMap.put(testid + 1, hashMap);
                patientMap.put(selfpatient, testMap);
                userMap.put(userid, patientMap);
                needtosend.put(usertype, userMap);
                needToSendSave(needtosend, appcontext);

                break;
        }


        boolean retval = true;
        File folder = new File(appcontext.getFilesDir(), "");
        folder.mkdirs();
        File ecgFile = new File(appcontext.getFilesDir(), ecgfname);
        File dataFile = new File(appcontext.getFilesDir(), datafname);

        if (dataFile.exists())
            dataFile.delete();

        if (ecgFile.exists())
            ecgFile.delete();


        // Get the file output stream

        OutputStream fileOutputStream = null;
        try {


            fileOutputStream = new FileOutputStream(ecgFile);

            switch (modeGlobal) {
                case 1:

                    // Protocol 1 packets 499 to dlitelnost - 2 are written; in each, bytes 8..67
                    // hold 20 big-endian 24-bit samples.
                    byte batch[] = new byte[20 * 3];
                    for (int ii = 499; ii < dlitelnost - 1; ii++) {
                        try {
                            System.arraycopy(ecgData[ii], 8, batch, 0, 20 * 3);
                            for (int i = 0; i < (20 * 3) - 2; i += 3) {

                                // 24-bit signed sample shifted to unsigned, written as a little-endian int
                                int val_o = (batch[i] << 16 & 0xff0000 | batch[i + 1] << 8 & 0xff00 | batch[i + 2] & 0xff);
                                // Adding 2^23 and keeping 24 bits turns the signed sample into
                                // offset binary. FF FF FF (-1) gives 0xFFFFFF + 0x800000 =
                                // 0x17FFFFF, masked to 0x7FFFFF; 00 00 00 becomes 0x800000. Each
                                // value is then written as 4 little-endian bytes whose top byte is
                                // always 0.
                                int vslvsvr = val_o + 8388608;
                                int mask = 0x00ffffff;
                                vslvsvr = vslvsvr & mask;

                                byte b1 = (byte) (vslvsvr & 0xff);
                                byte b2 = (byte) ((vslvsvr >> 8) & 0xff);
                                byte b3 = (byte) ((vslvsvr >> 16) & 0xff);
                                byte b4 = (byte) ((vslvsvr >> 24) & 0xff);

                                fileOutputStream.write(b1);
                                fileOutputStream.write(b2);
                                fileOutputStream.write(b3);
                                fileOutputStream.write(b4);

                            }
                            Arrays.fill(batch, (byte) 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 2:

                    // Protocol 2 packets are written raw and back to back, skipping the first
                    // startOffset packets. ecgDataByteBuffer must already hold (dlitelnostV2 -
                    // startOffset) * packetLength bytes; for a two-minute test that is 4125 - 375
                    // = 3750 packets.
                    int packetLength = ecgData[0].length;
                    try {

                        for (int k = startOffset; k < dlitelnostV2; k++) {
                            System.arraycopy(ecgData[k], 0, ecgDataByteBuffer, (k - startOffset) * packetLength, packetLength);
                        }

                        fileOutputStream.write(ecgDataByteBuffer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    DataTypes.copyFile(ecgFile, file);
                    break;
            }

            // An exception in the ECG writes is only logged, so it never makes the method return
            // false.
            fileOutputStream.close();
            fileOutputStream = null;


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        String serialString = serial.toString();
        String dataString;
        // Fields are '$'-prefixed in a fixed order that readers of this file rely on; new fields
        // belong at the end. The last field joins the disconnect count and threshold, for example
        // "$2*5".
        dataString = "$" + sharedPreferences.getString("vozrast", "66");
        dataString = dataString + "$" + sharedPreferences.getString("ves", "66");
        dataString = dataString + "$" + sharedPreferences.getString("rost", "166");
        dataString = dataString + "$" + sharedPreferences.getString("pol", "1");
        dataString = dataString + "$" + sharedPreferences.getString("nation", "");
        dataString = dataString + "$" + testType;
        dataString = dataString + "$" + deviceSerialNumber;

        dataString = dataString + "$" + firmwareVersion;
        dataString = dataString + "$" + atd;
        dataString = dataString + "$" + Date;
        dataString = dataString + "$" + zonetime;
        dataString = dataString + "$" + customGlucose;
        dataString = dataString + "$" + customsBP;
        dataString = dataString + "$" + customdBP;
        dataString = dataString + "$" + sharedPreferences.getString("height_unit", "cm");
        dataString = dataString + "$" + sharedPreferences.getString("weight_unit", "kg");
        dataString = dataString + "$" + sharedPreferences.getString("diabetes", "0");
        dataString = dataString + "$" + sharedPreferences.getString("blood_type", "5");
        dataString = dataString + "$" + sharedPreferences.getString("rh_factor", "2");
        dataString = dataString + "$" + sharedPreferences.getString("smoking", "false");
        dataString = dataString + "$" + sharedPreferences.getString("drugs", "false");
        dataString = dataString + "$" + LOST_COUNTER;
        dataString = dataString + "$" + KolibriApp.acousticNoiseValue;
        dataString = dataString + "$" + disconnetsCounter + "*" + disconnectThreshold;

        try {
            fileOutputStream = new FileOutputStream(dataFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
            writer.write(dataString);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            retval = false;
        } catch (IOException e) {
            e.printStackTrace();
            retval = false;
        }
        // Only the data file is encrypted; the ECG file and its jsonecg.inp copy stay plain.
        KolibriApp.cryptoUtils.encryptFile(dataFile, appcontext);

        // The buffers are released and the success flag is set whatever retval is, so the
        // recording cannot be saved a second time from this instance.
        uberBufferMassive = null;
        ecgData = null;
        saveEcgToFileSucess = true;
        return retval;
    }

    public boolean sendMessage(byte[] packet) {
        // The packet goes through DataTypes.GetCrc12 and the returned array is what gets written;
        // false means there is no socket or the write threw.
        byte[] framed = DataTypes.GetCrc12(packet);
        if (btSocket != null) {
            try {
                btSocket.getOutputStream().write(framed);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean sendMessageFull(byte[] packet) {
        // Used for V1 frames with a payload: both the header checksum and the full checksum are
        // applied before writing.
        byte[] framed = DataTypes.GetCrcFULL(DataTypes.GetCrc12(packet));
        if (btSocket != null) {
            try {
                btSocket.getOutputStream().write(framed);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * V2 commands are written exactly as given, with no checksum added.
     */
    public boolean sendMessageV2(byte[] packet) {
        if (btSocket != null) {
            try {
                btSocket.getOutputStream().write(packet);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean socketReset() {
        boolean retVal = false;
        // Skipped once the recording is complete, and throttled to one reconnect per 1000 ms,
        // since a stalled stream may trigger repeated calls.
        if (!ecgReady) {
            if ((System.currentTimeMillis() - timeLastResetSocket) > 1000) {
                timeLastResetSocket = System.currentTimeMillis();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The listener is paused before the socket closes and stays paused unless the
                // reconnect below succeeds.
                btListenThreadPause = true;
                if (btSocket != null) {
                    try {
                        btSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                btSocket = null;
                inputStream = null;

                if (bluetoothAdapter != null && address != null && address.contains(0))
                    device = bluetoothAdapter.getRemoteDevice(address.get(0));

                try {
                    // The device object from btInit is reused, and an insecure socket is used
                    // regardless of modeGlobal.
                    btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (btSocket != null) {
                    try {
                        btSocket.connect();

                        try {
                            inputStream = btSocket.getInputStream();
                            btListenThreadPause = false;
                            // A successful reconnect counts as a fresh signal, so btLastSignalTime
                            // restarts from now.
                            btLastSignalTime = System.currentTimeMillis();
                            retVal = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        // These commands are sent even when the reset was skipped or throttled: enough packets
        // means power off (sent twice), otherwise the 0x02 command that startTest uses to begin
        // transfer is sent again.
        if (ecgPacketCounter>=dlitelnostV2) {
            sendMessageV2(powerOffV2);
            sendMessageV2(powerOffV2);
        }
        else {
            sendMessageV2(new byte[]{0x02});
        }

        return retVal;
    }

    /**
     * Only variant 0 is handled. Only the listener and reader threads are started, and the return
     * value is false in every path, even after flashing has begun.
     */
    public boolean startNewKolibri(int variant) {
        if (variant != 0) return false;
        if (!btInit()) {
            return false;
        }
        btListenThread.start();
        btReadThreadTest.start();

        btListenThreadgo();
        btReadThreadgo();

        new Thread(new Runnable() { //Trigger to start flashing
            @Override
            public void run() {

                boolean test = false;
                // Retries immediately, with no pause, until a write of the start-flash command
                // succeeds.
                while (!test)
                    test = sendMessageV2(new byte[]{0x01});
                while (!flag_flashStarted) { // wait until the device is ready for flashing
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // flag_ok is cleared before the first block and after each acknowledgement, so
                // each block waits for its own acknowledgement, polled every 2 ms.
                flag_ok = false;

                for (int i = 0; i < kolibriFirmware.length; i++) {
                    sendMessageV2(kolibriFirmware[i]);
                    while (!flag_ok) { // wait until the block is acknowledged
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    flag_ok = false;
                }
                int test2 = kolibriFirmware.length;
                // The closing 0x06 command goes out after the last block is acknowledged.
                sendMessageV2(new byte[]{0x06});
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return false;
    }

    /**
     * socketReset stamps this on every successful reconnect.
     */
    public volatile long btLastSignalTime = 0L;

    public boolean startTest(int test) {

        testType = test;
        // Once the "minutes" preference is true, minutesFull stays 20 for the life of the
        // instance, since nothing sets it back.
        if (sharedPreferences.getBoolean("minutes", false))
            minutesFull = 20;

        switch (test){
            case 1:
                dlitelnost=12500;
                // Two minutes: 2 * 1875 + 375 = 4125 packets. Test 2 gives 5 * 1875 + 375 = 9750,
                // or 37875 at 20 minutes. Test 7 uses 100 and sends no duration message. Any other
                // value keeps the previous lengths.
                dlitelnostV2=minutesShort*packetsPerMinute+startOffset;
                Message msg = Message.obtain(handler, 1110, minutesShort);
                handler.sendMessage(msg);
                break;
            case 2:
                dlitelnost=30500;
                dlitelnostV2=minutesFull*packetsPerMinute+startOffset;
                msg = Message.obtain(handler, 1110, minutesFull);
                handler.sendMessage(msg);
                break;
            case 7:
                dlitelnostV2 = 100;
                break;
        }

        int pcktLength = (dlitelnost-500)/8;

        // All four workers start, and the returned true only means the link is up; the device has
        // not yet answered anything.
        if(btInit()) {
            btListenThread.start(); //receive
            btReadThreadTest.start();

            btListenThreadgo(); //receive
            btReadThreadgo();  //sub thread
            noiseCheck.start();
            btLostCheck.start();

            new Thread(new Runnable() { // start data transfer
                @Override
                public void run() {
                    switch (modeGlobal){
                        case 1:

                            // V1 sequence: status, then serialNumber every 200 ms until
                            // flag_serial is set, then ECG on, then status every 10 s until
                            // ecgReady, and finally handler code 99 and shutdown.
                            sendMessage(status);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            while (!flag_serial & btListenThreadRunning) {
                                sendMessage(serialNumber);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            int serial_nul = 0;

                            // An all-zero serial is treated as no valid device: handler code 104
                            // is sent and the link is closed.
                            for (int i = 0;i<serial.length;i++){
                                serial_nul += serial[i];
                            }

                            if (serial_nul == 0 | !btListenThreadRunning) {
                                handler.sendEmptyMessage(104);
                                btListenThreadRunning = false;
                                stopBluetooth();
                                return;
                            }
                            else {// start ECG
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                sendMessageFull(ecg_on);

                                while (!ecgReady & btListenThreadRunning) {
                                    sendMessage(status);
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                handler.sendEmptyMessage(99);

                                stopBluetooth();
                            }

                            break;

                        case 2:
                            // V2 keeps sending 0x10 every 300 ms until dataLength becomes
                            // non-zero, then sends 0x02 to begin the transfer.
                            sendMessageV2(new byte[]{0x10});

                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            while (dataLength == 0 & btListenThreadRunning) {
                                sendMessageV2(new byte[]{0x10});
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            sendMessageV2(new byte[]{0x02});


                    }
                }
            }).start();

            return true;
        }
        return false;
    }

    /**
     * Stops the worker loops and sends handler code 59, also when there is no socket. With a
     * socket it also sends the stop commands unless off is set, waits 200 ms so they can be
     * written, then closes the socket. Afterwards the adapter and buffers are null, so getBtState
     * fails until btInit runs again.
     */
    public void stopBluetooth(){
        btListenThreadRunning = false; //stops get ecg
        btReadThreadRunning = false;
        if (btSocket!=null) {

            if (!off)
                switch (modeGlobal){
                    case 1:
                        sendMessageFull(ecg_off);
                        sendMessage(powerOff);
                        break;
                    case 2:

                        sendMessageV2(powerOffV2);
                        break;
                }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (btSocket != null)
                try {
                    btSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
            btSocket = null;
            bluetoothAdapter = null;
            uberBufferMassive=null;
            ecgData=null;
            ecgDataByteBuffer=null;
        }
        handler.sendEmptyMessage(59);

    }

    /**
     * Requires bluetoothAdapter, which btInit assigns and stopBluetooth clears.
     */
    public int getBtState(){
        return bluetoothAdapter.getState();
    }
}
