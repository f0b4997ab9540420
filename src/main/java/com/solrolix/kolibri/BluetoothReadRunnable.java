/*
 * Consumes raw bytes that BluetoothModule stores row by row in uberBufferMassive, parses them into
 * packets under protocol V1 or V2, fills ecgData and posts counters and status to the module's
 * handlers. The run method waits for btReadThreadIdle to clear, then loops while
 * btReadThreadRunning is set and ecgReady is not, reading a row each time GLOBAL_LISTEN_COUNTER is
 * ahead of GLOBAL_READ_COUNTER. V1 records gaps in packet numbers and re-requests them through a
 * delayed LostPacketRequestRunnable, while V2 rewinds its counters around electrode disconnects.
 * After the loop it posts completion messages, may save the recording and may disable the adapter.
 */
package com.solrolix.kolibri;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;

import com.solrolix.kolibri.Utils.DataTypes;

import java.util.Arrays;

public final class BluetoothReadRunnable implements Runnable {
    /**
     * Module whose fields hold all parser, counter and buffer state; this runnable reads and
     * writes them directly, so the listening side and the UI see the same values.
     */
    public final BluetoothModule bluetoothModule;
    /**
     * Set by atdWithinNorm on its first call; the atd range check runs only while this is false.
     */
    public boolean flag_atdWarningShowed;
    /**
     * Guards against starting a second lost-packet request thread; declared volatile so a write
     * made on another thread is seen by the read loop.
     */
    public volatile boolean requestLostPacketThreadStarted;
    /**
     * Reused payload for handler messages 105 and 106. Indexes 0 to 3 are set on every path, 4 and
     * 5 only for a V1 ECG packet, so a V1 lost-packet message carries whatever 4 and 5 held from
     * the last ECG packet. The same array object goes out with every message.
     */
    public Object[] packetsCounts;
    /**
     * Reused payload for message 101: button, status, zaryad and the value built from both
     * davlenie bytes.
     */
    public int[] statusData;

    public BluetoothReadRunnable(BluetoothModule module) {
        bluetoothModule = module;
        statusData = new int[4];
        packetsCounts = new Object[10];
        requestLostPacketThreadStarted = false;
        flag_atdWarningShowed = false;
    }

    /**
     * Returns true only when System.arraycopy from src at srcPos into dst[index] for length bytes
     * cannot go out of bounds, with null arrays, a null row and negative values all giving false.
     * For example, with a 100-byte src, srcPos 13 and a 512-byte row, length 87 passes and 88
     * fails. Callers skip the copy on false instead of throwing.
     */
    private static boolean canCopy(byte[] src, int srcPos, byte[][] dst, int index, int length) {
        return src != null && dst != null
                && index >= 0 && index < dst.length && dst[index] != null
                && length >= 0 && srcPos >= 0
                && srcPos + length <= src.length
                && length <= dst[index].length;
    }

    public final void atdWithinNorm(int atd, Handler handler) {
        // Scales atd down by ten with integer division, so 7009 becomes 700; the range test uses
        // this scaled value.
        atd /= 10;
        // Posts message 110 when the scaled value falls outside 671 to 764: 700 sends nothing,
        // while 800 or exactly 670 sends 110.
        if (!(atd > 670 & atd < 765)) {
            handler.sendEmptyMessage(110);
        }
        // The flag is set whether or not the warning went out, so the caller skips all later
        // checks while it stays true.
        flag_atdWarningShowed = true;
    }

    @Override
    public final void run() {
        // Recorded before the idle wait, so time spent waiting counts in the elapsed seconds used
        // for the loss figure in packetsCounts[4].
        bluetoothModule.startTime = System.currentTimeMillis();

        while (bluetoothModule.btReadThreadIdle) {
            // Pause until idle loop in other class is false and we can launch read
            try {
                // An interrupt only prints the stack trace; polling every 10 ms continues until
                // btReadThreadIdle is false.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Listen thread for signals confirming commands; created but not started
        new Thread(new Runnable() {

            // Send next command on time to power on and stop ECG
            private void sendNext() {
                // Increments first, and the new value picks the command. Starting from -1, the
                // first call sends step 0, the next five send steps 1 to 5, and any higher value
                // sends nothing.
                ++bluetoothModule.commandCounter;
                int numberToSendV2 = bluetoothModule.commandCounter;
                if (numberToSendV2 == 0) {
                    // Step 0 schedules message 20901 five seconds later and sends the serial
                    // request only when deviceSerialNumber is positive; the step counts as done
                    // either way.
                    bluetoothModule.handler.sendEmptyMessageDelayed(20901, 5000L);
                    if (bluetoothModule.deviceSerialNumber > 0) {
                        bluetoothModule.sendMessageV2(bluetoothModule.serialMessageV2);
                    }
                } else if (numberToSendV2 == 1) {
                    bluetoothModule.sendMessageV2(bluetoothModule.compareSerialMessageV2);
                } else if (numberToSendV2 == 2) {
                    bluetoothModule.sendMessageV2(bluetoothModule.setRtcMessageV2);
                } else if (numberToSendV2 == 3) {
                    bluetoothModule.sendMessageV2(bluetoothModule.ecg_offV2);
                } else if (numberToSendV2 == 4) {
                    bluetoothModule.sendMessageV2(bluetoothModule.setAnalogSignalForwarding_offV2);
                } else if (numberToSendV2 == 5) {
                    bluetoothModule.sendMessageV2(bluetoothModule.powerOffV2);
                }
            }

            @Override
            public void run() {
                // Runs until ecgReady is set or btReadThreadRunning is cleared; both are module
                // fields, so changes made elsewhere end this loop.
                while (!bluetoothModule.ecgReady & bluetoothModule.btReadThreadRunning) {

                    if (!bluetoothModule.isConnected) {
                        try {
                            // While not connected, isConnected becomes true as soon as
                            // outputStreamV2 exists, and the loop polls again at once.
                            bluetoothModule.isConnected = bluetoothModule.outputStreamV2 != null;
                            continue;
                        } catch (Exception e) {
                            bluetoothModule.handler.sendEmptyMessageDelayed(20975, 100L);
                            return;
                        }
                    } else {
                        // The first pass after connecting sends step 0 straight away without
                        // waiting for a reply.
                        if (bluetoothModule.commandCounter == -1) {
                            sendNext();
                            continue;
                        }
                    }

                    // No further step is taken while both serial numbers are zero. After that,
                    // each step waits for flag_newMessageForCommunicationReceived, which is
                    // cleared before sending, so one reply advances exactly one step.
                    if (bluetoothModule.deviceSerialNumber == 0 && bluetoothModule.oldSerialNumber == 0)
                        continue;
                    else if (bluetoothModule.flag_newMessageForCommunicationReceived) {
                        bluetoothModule.flag_newMessageForCommunicationReceived = false;
                        sendNext();
                    }
                    else if ((System.currentTimeMillis() - bluetoothModule.lastMessageTime) > 200000L) {
                        bluetoothModule.handler.sendEmptyMessageDelayed(20911, 10L);
                        return;
                    }
                }
            }
        });

        // Sends the "request lost packets" commands for every gap left in ecgData; each start
        // gets a new thread, since it may run more than once
        Runnable requestLostPacketThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits three seconds, then runs the request directly on this same thread; an
                    // interrupt only shortens the wait.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Built with this runnable so the request code can read its fields and state.
                new LostPacketRequestRunnable(BluetoothReadRunnable.this).run();
            }
        };

        // Allocate memory for recording
        if (bluetoothModule.testType == 2)
            bluetoothModule.ecgDataByteBuffer = new byte[bluetoothModule.minutesFull * 8000 * 60];
        else if (bluetoothModule.testType == 1)
            bluetoothModule.ecgDataByteBuffer = new byte[bluetoothModule.minutesShort * 8000 * 60];

        // Posted after the buffer sizing just above. testType 2 uses minutesFull and testType 1
        // uses minutesShort, at 8000 * 60 bytes per minute, so 10 minutes gives 4,800,000 bytes;
        // any other type keeps the existing buffer.
        bluetoothModule.handler.sendEmptyMessage(1111); // Recording started

        // Times of the last V1 ECG packet and the last lost-packet reply. Both start at zero, so
        // the ECG-gap check passes from the start, while the lost-reply check waits until a reply
        // has arrived.
        long lastEcgTime = 0;
        long lastLostTime = 0;

        // Handles one buffer row per pass once the listening side has filled it; when the read
        // counter has caught up, the condition is tested again straight away.
        while (bluetoothModule.btReadThreadRunning & !bluetoothModule.ecgReady) {
            if (bluetoothModule.GLOBAL_READ_COUNTER < bluetoothModule.GLOBAL_LISTEN_COUNTER) { // if listen counter > read counter - then read data
                // Byte 74 of each buffer row holds the number of received bytes in that row
                switch (bluetoothModule.modeGlobal) {
                    case 1: // Protocol V1
                        // Each byte of the row, up to the count stored in byte 74, is fed to the
                        // V1 parser one at a time; on result 1 the code reads a complete packet
                        // from message.
                        for (int i = 0; i < bluetoothModule.uberBufferMassive[bluetoothModule.GLOBAL_READ_COUNTER][74]; i++) {
                            int resultV1 = bluetoothModule.parsePacketFlow(bluetoothModule.uberBufferMassive[bluetoothModule.GLOBAL_READ_COUNTER][i]);
                            switch (resultV1) {
                                case 1:
                                    bluetoothModule.FlagPreambulaOK = false;
                                    bluetoothModule.btLastSignalTime = System.currentTimeMillis();

                                    switch (bluetoothModule.message[4]) { // Parse data depending on command in 4'th index.
                                        case 0x01: // Status packet
                                            // zaryad is built by DataTypes.ByteToInt from bytes 11
                                            // and 10, and statusData[3] likewise from davlenie,
                                            // which holds bytes 13 and 12.
                                            bluetoothModule.zaryad = DataTypes.ByteToInt(bluetoothModule.message[11], bluetoothModule.message[10]);
                                            bluetoothModule.davlenie[0] = bluetoothModule.message[12];
                                            bluetoothModule.davlenie[1] = bluetoothModule.message[13];
                                            bluetoothModule.button = bluetoothModule.message[8];
                                            int status = bluetoothModule.message[9];
                                            statusData[0] = bluetoothModule.button;
                                            statusData[1] = status;
                                            statusData[2] = bluetoothModule.zaryad;
                                            statusData[3] = DataTypes.ByteToInt(bluetoothModule.davlenie[1], bluetoothModule.davlenie[0]);
                                            bluetoothModule.handlerMessage = bluetoothModule.handler.obtainMessage(101, statusData);
                                            bluetoothModule.handler.sendMessage(bluetoothModule.handlerMessage);
                                            break;

                                        case 0x17: // Lost packet
                                            lastLostTime = System.currentTimeMillis();
                                            // The packet number sits in bytes 68 to 71 and is
                                            // passed to ByteToInt4 from 71 down to 68.
                                            bluetoothModule.lastEcgPacketNumLost = DataTypes.ByteToInt4(bluetoothModule.message[71], bluetoothModule.message[70], bluetoothModule.message[69], bluetoothModule.message[68]);
                                            // A reply is stored only into a slot that is still
                                            // empty. Stored packets are whole messages copied from
                                            // index 0, so byte 4 of a filled slot holds its
                                            // non-zero command byte. The copy length is message[5]
                                            // plus 10, and each stored reply adds one to the
                                            // packet and lost counts and takes one off
                                            // averageLost.
                                            if ((bluetoothModule.lastEcgPacketNumLost > 0)
                                                    && canCopy(bluetoothModule.message, 0, bluetoothModule.ecgData, bluetoothModule.lastEcgPacketNumLost, bluetoothModule.message[5] + 8 + 2)
                                                    && bluetoothModule.ecgData[bluetoothModule.lastEcgPacketNumLost].length > 4
                                                    && (bluetoothModule.ecgData[bluetoothModule.lastEcgPacketNumLost][4] == 0)) {
                                                // Write lost packet into its slot in ecgData
                                                System.arraycopy(bluetoothModule.message, 0, bluetoothModule.ecgData[bluetoothModule.lastEcgPacketNumLost], 0, bluetoothModule.message[5] + 8 + 2);
                                                ++bluetoothModule.ecgPacketCounter;
                                                ++bluetoothModule.lostCounter;
                                                --bluetoothModule.averageLost;
                                            }
                                            packetsCounts[0] = bluetoothModule.lastEcgPacketNumLost;
                                            packetsCounts[1] = bluetoothModule.ecgPacketCounter;
                                            packetsCounts[2] = bluetoothModule.averageLost;
                                            packetsCounts[3] = bluetoothModule.lostCounter;
                                            bluetoothModule.handlerMessage = bluetoothModule.handler.obtainMessage(105, packetsCounts);
                                            bluetoothModule.handler.sendMessage(bluetoothModule.handlerMessage);
                                            break;

                                        case 0x02: // Device Serial Number
                                            // If ecgData is still null it is allocated here as
                                            // 31001 rows of 512 bytes; while it is null, canCopy
                                            // rejects every copy.
                                            if (bluetoothModule.ecgData == null)
                                                bluetoothModule.ecgData = new byte[31001][512];
                                            // Bytes 8 to 23 of the packet become the 16-byte
                                            // serial.
                                            for (int j = 0; j < 16; j++) {
                                                bluetoothModule.serial[j] = bluetoothModule.message[j + 8];
                                            }
                                            bluetoothModule.flag_serial = true;
                                            bluetoothModule.handlerMessage = bluetoothModule.handler.obtainMessage(102, bluetoothModule.serial);
                                            bluetoothModule.handler.sendMessage(bluetoothModule.handlerMessage);
                                            break;

                                        case 0x05: // EKG Data Packet
                                            // ECG packets are ignored once the stored count plus
                                            // averageLost exceeds dlitelnost + 100; with
                                            // dlitelnost 3000 the limit is 3100.
                                            if (bluetoothModule.averageLost + bluetoothModule.ecgPacketCounter > (bluetoothModule.dlitelnost + 100))
                                                break;

                                            lastEcgTime = System.currentTimeMillis();
                                            bluetoothModule.lastEcgPacketNum = DataTypes.ByteToInt4(bluetoothModule.message[71], bluetoothModule.message[70], bluetoothModule.message[69], bluetoothModule.message[68]);
                                            // Packet numbers outside 1 to dlitelnost + 99 still
                                            // update the counters but are not stored.
                                            if ((bluetoothModule.lastEcgPacketNum > 0) & (bluetoothModule.lastEcgPacketNum < (bluetoothModule.dlitelnost + 100))
                                                    && canCopy(bluetoothModule.message, 0, bluetoothModule.ecgData, bluetoothModule.lastEcgPacketNum, bluetoothModule.message[5] + 8 + 2))
                                                System.arraycopy(bluetoothModule.message, 0, bluetoothModule.ecgData[bluetoothModule.lastEcgPacketNum], 0, bluetoothModule.message[5] + 8 + 2);
                                            // A jump in numbering records the missing range as a
                                            // start and end pair: prev 10 and last 14 store 11 and
                                            // 13 in sequence and add 3 to averageLost.
                                            if (bluetoothModule.lastEcgPacketNum - bluetoothModule.prevEcgPacketNum > 1) {
                                                // Write down sequence to know which packets to request next time
                                                bluetoothModule.sequence[bluetoothModule.sequenceCounter] = bluetoothModule.prevEcgPacketNum + 1;
                                                bluetoothModule.sequence[bluetoothModule.sequenceCounter + 1] = bluetoothModule.lastEcgPacketNum - 1;
                                                bluetoothModule.sequenceCounter += 2;
                                                bluetoothModule.averageLost = bluetoothModule.averageLost + bluetoothModule.lastEcgPacketNum - bluetoothModule.prevEcgPacketNum - 1;
                                            }

                                            packetsCounts[0] = bluetoothModule.lastEcgPacketNum;
                                            packetsCounts[1] = bluetoothModule.ecgPacketCounter;
                                            packetsCounts[2] = bluetoothModule.averageLost;
                                            packetsCounts[3] = bluetoothModule.lostCounter;
                                            long currentTime = System.currentTimeMillis();
                                            // Whole seconds since startTime, forced to at least 1
                                            // so the division below is never by zero.
                                            long counter = (currentTime - bluetoothModule.startTime) / 1000L;
                                            if (counter == 0L)
                                                counter = 1L;
                                            // Loss figure computed as averageLost * 100 /
                                            // dlitelnost / seconds, each division truncating; for
                                            // example, 600 * 100 / 3000 / 2 = 10.
                                            packetsCounts[4] = bluetoothModule.averageLost * 100 / bluetoothModule.dlitelnost / (int) counter;
                                            packetsCounts[5] = bluetoothModule.dlitelnost;
                                            bluetoothModule.handlerMessage = bluetoothModule.handler.obtainMessage(105, packetsCounts);
                                            bluetoothModule.handler.sendMessage(bluetoothModule.handlerMessage);
                                            bluetoothModule.ecgPacketCounter++;
                                            bluetoothModule.prevEcgPacketNum = bluetoothModule.lastEcgPacketNum;
                                            // While sequenceCounter is non-zero, every ECG packet
                                            // calls sendLostPacketsRequest, not only the packet
                                            // that opened the gap.
                                            if (bluetoothModule.sequenceCounter != 0)
                                                bluetoothModule.sendLostPacketsRequest();
                                            break;

                                        case 0x18:
                                            bluetoothModule.handler.sendEmptyMessage(118);
                                            break;
                                    }


                                    // Resets the module's parser state and zeroes message after
                                    // every complete V1 packet, whatever its command, so the next
                                    // packet is built in an empty buffer.
                                    bluetoothModule.FlagPreambulaOK = false;
                                    bluetoothModule.Count = 0;
                                    bluetoothModule.flagreceived = 0;
                                    bluetoothModule.RxDataCount = 0;
                                    Arrays.fill(bluetoothModule.message, (byte) 0);

                                    // Start thread for sending lost packets request
                                    if ((System.currentTimeMillis() - lastEcgTime) > 500L) {
                                        if (!requestLostPacketThreadStarted & bluetoothModule.lastEcgPacketNum >= (bluetoothModule.dlitelnost + 100) & (bluetoothModule.averageLost > 0) & !bluetoothModule.requestLostPacketSent) {
                                            bluetoothModule.sendMessageFull(bluetoothModule.ecg_off);
                                            requestLostPacketThreadStarted = true;
                                            new Thread(requestLostPacketThread).start();
                                        }
                                        if ((bluetoothModule.lastEcgPacketNum >= (bluetoothModule.dlitelnost + 100)) & (bluetoothModule.averageLost == 0))
                                            bluetoothModule.ecgReady = true;
                                    }

                                    // After lost-packet replies have arrived and then stopped for
                                    // 500 ms, with no request thread marked as started, this read
                                    // thread sleeps one second and starts another request round.
                                    // Unlike the block above, requestLostPacketSent is not
                                    // checked.
                                    if (!requestLostPacketThreadStarted & (System.currentTimeMillis() - lastLostTime) > 500L & lastLostTime != 0) {
                                        if (!requestLostPacketThreadStarted & bluetoothModule.lastEcgPacketNum >= (bluetoothModule.dlitelnost + 100) & (bluetoothModule.averageLost > 0)) {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            requestLostPacketThreadStarted = true;
                                            new Thread(requestLostPacketThread).start();
                                        }
                                        if ((bluetoothModule.lastEcgPacketNum >= (bluetoothModule.dlitelnost + 100)) & (bluetoothModule.averageLost == 0))
                                            bluetoothModule.ecgReady = true;
                                    }
                                    break;

                                case 2:
                                    bluetoothModule.FlagPreambulaOK = false;
                                    break;

                                case 3:
                                    bluetoothModule.FlagPreambulaOK = false;
                                    break;
                            }
                        }
                        // The row counts as consumed only after all of its bytes are parsed.
                        bluetoothModule.GLOBAL_READ_COUNTER++;
                        break;

                    case 2: // Protocol V2
                        // Look into each byte in massive
                        for (int i = 0; i < bluetoothModule.uberBufferMassive[bluetoothModule.GLOBAL_READ_COUNTER][74]; i++) {
                            // Parse into packet here
                            int resultV2 = bluetoothModule.parsePacketFlowV2(bluetoothModule.uberBufferMassive[bluetoothModule.GLOBAL_READ_COUNTER][i]);
                            // Result 1 from the V2 parser marks a complete packet in message, and
                            // byte 6 gives its packet type.
                            switch (resultV2) {
                                // If new message received - then parse it below
                                case 1:
                                    bluetoothModule.btLastSignalTime = System.currentTimeMillis();

                                    // Device id bytes; the value is not used here
                                    DataTypes.ByteToIntLE(new byte[]{bluetoothModule.message[4], bluetoothModule.message[5], 0, 0});

                                    // Switch packet type
                                    switch (bluetoothModule.message[6]) {
                                        case 2: // ECG data
                                            // While flag_disconnect is set, ECG packets are
                                            // dropped and counted down. Otherwise the packet goes
                                            // into row ecgPacketCounter, not into the row of its
                                            // own packet number.
                                            if (!bluetoothModule.flag_disconnect) {
                                                // For test type 7, the packet stored at index
                                                // dlitelnostV2, the last one before the stop below,
                                                // is also passed to
                                                // writeInformativePacketDataToFile.
                                                if (bluetoothModule.testType == 7 & (bluetoothModule.ecgPacketCounter == bluetoothModule.dlitelnostV2)) {
                                                    bluetoothModule.writeInformativePacketDataToFile(2, bluetoothModule.message);
                                                }

                                                // packetNum is built from bytes 7 and 8 with the
                                                // upper two bytes zero; status keeps the low 7 bits
                                                // of byte 9, so 0x85 gives 5.
                                                bluetoothModule.packetNum = DataTypes.ByteToIntLE(new byte[]{bluetoothModule.message[7], bluetoothModule.message[8], 0, 0});

                                                int status = (bluetoothModule.message[9] & 0x7F) ;
                                                // atd comes from bytes 11 and 12 and is
                                                // range-checked only while flag_atdWarningShowed is
                                                // still false, which in practice means the first ECG
                                                // packet.
                                                bluetoothModule.atd = DataTypes.ByteToIntLE(new byte[]{bluetoothModule.message[11], bluetoothModule.message[12], 0, 0});
                                                if (!flag_atdWarningShowed)
                                                    atdWithinNorm(bluetoothModule.atd, bluetoothModule.handler);

                                                // Samples start at byte 13 and run for dataLength
                                                // bytes, taken from the last timestamp packet;
                                                // canCopy skips the copy when ecgData is null or the
                                                // row is too short.
                                                if (canCopy(bluetoothModule.message, 13, bluetoothModule.ecgData, bluetoothModule.ecgPacketCounter, bluetoothModule.dataLength))
                                                    System.arraycopy(bluetoothModule.message, 13, bluetoothModule.ecgData[bluetoothModule.ecgPacketCounter], 0, bluetoothModule.dataLength);

                                                // Missing-packet estimate: the device number minus
                                                // the stored count, minus lostAtStart, minus twice
                                                // disconnectThreshold for each counted disconnect.
                                                // With no disconnects, 500 - 480 - 5 = 15.
                                                bluetoothModule.LOST_COUNTER = bluetoothModule.packetNum - bluetoothModule.ecgPacketCounter - bluetoothModule.lostAtStart - (bluetoothModule.disconnetsCounter * BluetoothModule.disconnectThreshold * 2);
                                                packetsCounts[0] = bluetoothModule.packetNum;
                                                packetsCounts[1] = bluetoothModule.ecgPacketCounter;
                                                packetsCounts[2] = status;
                                                packetsCounts[3] = bluetoothModule.dlitelnostV2;
                                                packetsCounts[4] = bluetoothModule.LOST_COUNTER;
                                                bluetoothModule.handlerMessage = Message.obtain(bluetoothModule.handler, 106, packetsCounts);
                                                // The counters reach the main handler 30 ms later,
                                                // while the stored row goes straight to plotHandler;
                                                // the counter then moves on to the next row.
                                                bluetoothModule.handler.sendMessageDelayed(bluetoothModule.handlerMessage, 30);

                                                bluetoothModule.handlerMessage = Message.obtain(bluetoothModule.plotHandler, 106, bluetoothModule.ecgData[bluetoothModule.ecgPacketCounter]);
                                                bluetoothModule.plotHandler.sendMessage(bluetoothModule.handlerMessage);
                                                bluetoothModule.ecgPacketCounter++;

                                            } else { // Skip packet if DISCONNECT!
                                                // When the countdown reaches zero the flag clears,
                                                // and the countdown is reset to disconnectThreshold
                                                // for the next disconnect.
                                                --bluetoothModule.flag_disconnect_countdown;
                                                if (bluetoothModule.flag_disconnect_countdown == 0) {
                                                    bluetoothModule.flag_disconnect = false;
                                                    bluetoothModule.flag_disconnect_countdown = BluetoothModule.disconnectThreshold;
                                                }
                                            }

                                            // Stop point, reached after dlitelnostV2 + 1 packets
                                            // are stored (rows 0 to 100 for a dlitelnostV2 of
                                            // 100). The device is sent ecg_offV2, then powerOffV2
                                            // three times, 100 ms apart on this thread, before
                                            // ecgReady ends the loop.
                                            if (bluetoothModule.ecgPacketCounter > bluetoothModule.dlitelnostV2) {
                                                bluetoothModule.sendMessageV2(bluetoothModule.ecg_offV2); // send OFF ECG DATA signal
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                bluetoothModule.sendMessageV2(bluetoothModule.powerOffV2);
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                bluetoothModule.sendMessageV2(bluetoothModule.powerOffV2);
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                bluetoothModule.sendMessageV2(bluetoothModule.powerOffV2);
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                bluetoothModule.ecgReady = true;
                                            }

                                            // message is cleared after every ECG packet, including
                                            // dropped ones.
                                            Arrays.fill(bluetoothModule.message, (byte) 0);
                                            break;

                                        case 4: // Electrodes disconnected
                                            if (bluetoothModule.btLastSignalTime == 0) bluetoothModule.btLastSignalTime = System.currentTimeMillis();
                                            if (bluetoothModule.testType == 7)
                                                bluetoothModule.writeInformativePacketDataToFile(4, bluetoothModule.message);
                                            // Only the first disconnect packet of a run changes
                                            // the counters; while flag_disconnect stays set, later
                                            // ones only send message 118 again.
                                            if  (!bluetoothModule.flag_disconnect) { // Start range from one to disconnect
                                                bluetoothModule.flag_disconnect = true;

                                                // With more than disconnectThreshold packets stored
                                                // and packetNum at or past the threshold, the
                                                // counter is rewound by disconnectThreshold and one
                                                // disconnect is counted. Otherwise every stored
                                                // packet moves into lostAtStart and storing restarts
                                                // at row 0.
                                                if (bluetoothModule.ecgPacketCounter > BluetoothModule.disconnectThreshold) {
                                                    if (bluetoothModule.packetNum < BluetoothModule.disconnectThreshold) {
                                                        bluetoothModule.lostAtStart += bluetoothModule.ecgPacketCounter; // revert normal counter
                                                        bluetoothModule.ecgPacketCounter = 0;
                                                    } else {
                                                        bluetoothModule.ecgPacketCounter -= BluetoothModule.disconnectThreshold; // revert normal counter
                                                        bluetoothModule.disconnetsCounter += 1;
                                                    }
                                                } else {
                                                    bluetoothModule.lostAtStart += bluetoothModule.ecgPacketCounter; // revert normal counter
                                                    bluetoothModule.ecgPacketCounter = 0;
                                                }
                                            }

                                            // Message 118 carries the electrodes_disconnected
                                            // text, with zaryad in arg1.
                                            bluetoothModule.handlerMessage = Message.obtain(bluetoothModule.handler, 118, bluetoothModule.appcontext.getResources().getString(R.string.electrodes_disconnected));
                                            bluetoothModule.handlerMessage.arg1 = bluetoothModule.zaryad;
                                            bluetoothModule.handler.sendMessage(bluetoothModule.handlerMessage);
                                            break;

                                        case 5: // Low battery
                                            // A low-battery packet before the ECG is ready sets
                                            // flagLowPower, which later skips the save at the end
                                            // of run.
                                            if (!bluetoothModule.ecgReady) {
                                                bluetoothModule.flagLowPower = true;
                                                bluetoothModule.handler.sendEmptyMessage(239);
                                            }
                                            break;

                                        case 8:
                                            bluetoothModule.flag_ok = true;
                                            break;

                                        case 15:
                                            bluetoothModule.flag_flashStarted = true;
                                            break;

                                        case 16: // Timestamp
                                            if (bluetoothModule.testType == 7) {
                                                bluetoothModule.writeInformativePacketDataToFile(16, bluetoothModule.message);
                                            }
                                            // Timestamp layout: a four-byte id in bytes 7 to 10,
                                            // timebase in 11 to 14, a two-byte dataLength in 15
                                            // and 16 and timestamp in 17 and 18. Byte 19 splits
                                            // into samplingRatio in its low 7 bits and
                                            // enableSpectrStatus, 0 or 128, from its top bit.
                                            int data_msg_id = DataTypes.ByteToIntLE(new byte[]{bluetoothModule.message[7], bluetoothModule.message[8], bluetoothModule.message[9], bluetoothModule.message[10]});
                                            int data_timebase = DataTypes.ByteToIntLE(new byte[]{bluetoothModule.message[11], bluetoothModule.message[12], bluetoothModule.message[13], bluetoothModule.message[14]});
                                            bluetoothModule.dataLength = DataTypes.ByteToIntLE(new byte[]{bluetoothModule.message[15], bluetoothModule.message[16], 0, 0});
                                            int data_timestamp = DataTypes.ByteToIntLE(new byte[]{bluetoothModule.message[17], bluetoothModule.message[18], 0, 0});
                                            int samplingRatio = (bluetoothModule.message[19] & 0x7F);
                                            int enableSpectrStatus = (bluetoothModule.message[19] & 0x80);

                                            // V2 ecgData is allocated only while it is null, as
                                            // 220000 rows of the current dataLength. A later
                                            // timestamp with a larger dataLength makes canCopy
                                            // reject copies into those shorter rows.
                                            if (bluetoothModule.ecgData == null)
                                                bluetoothModule.ecgData = new byte[220000][bluetoothModule.dataLength];

                                            bluetoothModule.handlerMessage = Message.obtain(bluetoothModule.handler, 1024, new int[]{data_msg_id, data_timebase, bluetoothModule.dataLength, data_timestamp, samplingRatio, enableSpectrStatus});
                                            bluetoothModule.handler.sendMessage(bluetoothModule.handlerMessage);

                                            Arrays.fill(bluetoothModule.message, (byte) 0);
                                            break;

                                        case 18:
                                            bluetoothModule.writeInformativePacketDataToFile(18, bluetoothModule.message);
                                            // Type 18 is written out whatever the test type, and
                                            // off is set.
                                            bluetoothModule.off = true;
                                            break;
                                    }
                                    break;
                            }
                        }
                        bluetoothModule.GLOBAL_READ_COUNTER++;
                        break;
                }
            }
        }

        // Posted once the loop ends, either through ecgReady or because btReadThreadRunning was
        // cleared; the running flag is then cleared here as well.
        bluetoothModule.handler.sendEmptyMessage(1112);
        bluetoothModule.handler.sendEmptyMessage(2308);
        bluetoothModule.btReadThreadRunning = false; // At this point reading is finished

        // The recording is saved only when no low-battery packet came, flagCanceled is false and
        // testType is not 7. The autoSend preference, true when unset, picks 9 over 1.
        if (!bluetoothModule.flagLowPower) { // If no Low Battery signal came
            boolean flag = bluetoothModule.testType != 7;
            if (!bluetoothModule.flagCanceled & flag) {
                if (bluetoothModule.sharedPreferences.getBoolean("autoSend", true)) {
                    bluetoothModule.saveEcgToFile(9);
                } else {
                    bluetoothModule.saveEcgToFile(1);
                }
            }
        }

        // If device numbering ran more than 10 ahead of the stored count, for example packetNum
        // 1000 with 985 stored, the default Bluetooth adapter is disabled.
        if (bluetoothModule.packetNum - bluetoothModule.ecgPacketCounter > 10)
            BluetoothAdapter.getDefaultAdapter().disable();
    }
}
