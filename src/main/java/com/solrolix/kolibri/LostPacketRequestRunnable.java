/*
 * Scans the owner's ecgData from index 500 up to dlitelnost for runs of entries whose element 4 is
 * zero, and records each run as a start/end index pair in sequence. It packs these pairs into
 * 74-byte requests built on the 12-byte header from requestLostPacket, adds checksums and sends
 * each one through sendMessageFull, pausing 150 ms after every send. Up to 7 pairs fit in one
 * packet, and more pairs are split across several packets stored in lostPacketsRequests. When no
 * run is found it sets averageLost to 0 and moves ecgPacketCounter to dlitelnost + 100.
 * requestLostPacketThreadStarted stays true for the whole run, and requestLostPacketSent receives
 * the result of the last send.
 */
package com.solrolix.kolibri;

import com.solrolix.kolibri.Utils.DataTypes;

import java.util.Arrays;

final class LostPacketRequestRunnable implements Runnable {

    private final BluetoothReadRunnable owner;

    LostPacketRequestRunnable(BluetoothReadRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.requestLostPacketThreadStarted = true;
        // Packet layout: bytes 0–11 are the header, bytes 12–15 hold the pair count, and each
        // start or end index takes four bytes from offset 16.
        byte[] lll = new byte[74];
        System.arraycopy(owner.bluetoothModule.requestLostPacket, 0, lll, 0, 12);
        // The list is rebuilt from scratch on every run.
        owner.bluetoothModule.sequenceCounter = 0;
        Arrays.fill(owner.bluetoothModule.sequence, 0);
        boolean sent = false;
        // Each hit adds two entries, so sequenceCounter is always even. For example, zeros at
        // 503–505 and a non-zero value at 506 give the pair (503, 505), and the loop resumes at
        // 507.
        for (int index = 500; index < owner.bluetoothModule.dlitelnost; index++) {//fill arrays of counters and arrays of zero elements
            if (owner.bluetoothModule.ecgData[index][4] == 0) {
                owner.bluetoothModule.sequence[owner.bluetoothModule.sequenceCounter] = index;
                owner.bluetoothModule.sequenceCounter += 1;
                index += 1;
                // A run that reaches dlitelnost keeps extending through up to 100 further entries.
                while (index < owner.bluetoothModule.dlitelnost + 100 && owner.bluetoothModule.ecgData[index][4] == 0) {
                    index += 1;
                }
                owner.bluetoothModule.sequence[owner.bluetoothModule.sequenceCounter] = index - 1;
                owner.bluetoothModule.sequenceCounter += 1;
            }
        }
        if (owner.bluetoothModule.sequenceCounter > 0) {
            // sequenceCounter / 2 is the number of pairs; seven pairs take 56 bytes from offset
            // 16, ending at byte 72 of the 74-byte packet.
            if (owner.bluetoothModule.sequenceCounter / 2 <= 7) {
                lll[9] = (byte) ((owner.bluetoothModule.sequenceCounter + 1) * 4);//1==4 2==8 3==12 4==16 5==20 6==24 7==28
                for (int g = 0; g < owner.bluetoothModule.sequenceCounter; ) {//fill request packet in format <header><LostCount><LostCodes(<start><end> pairs)>
                    // The count field is written only once, on the first pass, while bytes 12–15
                    // are still zero.
                    if (DataTypes.ByteToInt4(lll[15], lll[14], lll[13], lll[12]) == 0) {
                        byte[] ok;
                        ok = DataTypes.IntToByteLost(owner.bluetoothModule.sequenceCounter / 2);
                        System.arraycopy(ok, 0, lll, 12, 4);
                    }
                    byte[] ok;
                    ok = DataTypes.IntToByteLost(owner.bluetoothModule.sequence[g]);
                    // Entry g goes to offset 16 + 4g; for example, the second pair's start (g = 2)
                    // lands at byte 24.
                    System.arraycopy(ok, 0, lll, 16 + (4 * g), 4);
                    g += 1;
                    ok = DataTypes.IntToByteLost(owner.bluetoothModule.sequence[g]);
                    System.arraycopy(ok, 0, lll, 16 + (4 * g), 4);
                    g += 1;
                }
                lll[9] = 60;
                // Both checksums are computed after the payload is complete, since they read the
                // filled packet.
                DataTypes.GetCrc12(lll);
                DataTypes.GetCrcFULL(lll);
                // The finished packet is kept in slot 0 of lostPacketsRequests before it is sent.
                System.arraycopy(lll, 0, owner.bluetoothModule.lostPacketsRequests[0], 0, 74);
                if (owner.bluetoothModule.sendMessageFull(owner.bluetoothModule.lostPacketsRequests[0])) {//пытаемся отправить запросы на выпавшие пакеты(второе)
                    sent = true;
                } else {
                    sent = false;
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // x counts the entries already sent and y the entries packed into the current
                // packet.
                int x, y;
                y = 0;
                x = 0;
                while (owner.bluetoothModule.sequenceCounter - x != 0) {//заполнение запросов по 14 счетчиков
                    // A full packet takes 14 entries and declares 7 pairs. For example, 20 entries
                    // give one packet of 14 (x becomes 14), then one of 6 declaring 3 pairs.
                    if (owner.bluetoothModule.sequenceCounter - x > 14) {//если осталось больше 14 счетчиков
                        System.arraycopy(owner.bluetoothModule.requestLostPacket, 0, lll, 0, 12);
                        lll[9] = 60;
                        for (int g = 0; g < 14; ) {
                            if (DataTypes.ByteToInt4(lll[15], lll[14], lll[13], lll[12]) == 0) {
                                byte[] ok;
                                ok = DataTypes.IntToByteLost(7);
                                System.arraycopy(ok, 0, lll, 12, ok.length);
                            }
                            byte[] ok;
                            ok = DataTypes.IntToByteLost(owner.bluetoothModule.sequence[x + y]);
                            System.arraycopy(ok, 0, lll, 16 + (4 * g), ok.length);
                            g += 1;
                            ok = DataTypes.IntToByteLost(owner.bluetoothModule.sequence[x + y + 1]);
                            System.arraycopy(ok, 0, lll, 16 + (4 * g), ok.length);
                            g += 1;
                            y += 2;
                        }
                        DataTypes.GetCrc12(lll);
                        DataTypes.GetCrcFULL(lll);
                        // Each packet is stored at lostPacketsRequestsCounter, which moves forward
                        // once per send.
                        System.arraycopy(lll, 0, owner.bluetoothModule.lostPacketsRequests[owner.bluetoothModule.lostPacketsRequestsCounter], 0, 74);
                        if (owner.bluetoothModule.sendMessageFull(owner.bluetoothModule.lostPacketsRequests[owner.bluetoothModule.lostPacketsRequestsCounter])) {//пытаемся отправить запросы на выпавшие пакеты(второе)
                            sent = true;
                        } else {
                            sent = false;
                        }
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        owner.bluetoothModule.lostPacketsRequestsCounter += 1;
                        // Zeroing the buffer clears the count bytes again, so the next packet's
                        // count is written on its first pass.
                        Arrays.fill(lll, (byte) 0);
                        x += y;
                        y = 0;
                    } else {
                        System.arraycopy(owner.bluetoothModule.requestLostPacket, 0, lll, 0, 12);
                        lll[9] = (byte) ((owner.bluetoothModule.sequenceCounter - x + 1) * 4);//1==4 2==8 3==12 4==16 5==20 6==24 7==28
                        for (int g = 0; g < owner.bluetoothModule.sequenceCounter - x; ) {
                            if (DataTypes.ByteToInt4(lll[15], lll[14], lll[13], lll[12]) == 0) {
                                byte[] ok;
                                // The count here is the number of remaining pairs,
                                // (sequenceCounter − x) / 2.
                                ok = DataTypes.IntToByteLost((owner.bluetoothModule.sequenceCounter - x) / 2);
                                System.arraycopy(ok, 0, lll, 12, 4);
                            }
                            byte[] ok;
                            // Indexes are offset by x, so this packet starts at the first entry
                            // not yet sent.
                            ok = DataTypes.IntToByteLost(owner.bluetoothModule.sequence[g + x]);
                            System.arraycopy(ok, 0, lll, 16 + (4 * g), ok.length);
                            g += 1;
                            ok = DataTypes.IntToByteLost(owner.bluetoothModule.sequence[g + x]);
                            System.arraycopy(ok, 0, lll, 16 + (4 * g), ok.length);
                            g += 1;
                        }
                        DataTypes.GetCrc12(lll);
                        DataTypes.GetCrcFULL(lll);
                        System.arraycopy(lll, 0, owner.bluetoothModule.lostPacketsRequests[owner.bluetoothModule.lostPacketsRequestsCounter], 0, 74);
                        if (owner.bluetoothModule.sendMessageFull(owner.bluetoothModule.lostPacketsRequests[owner.bluetoothModule.lostPacketsRequestsCounter])) {//пытаемся отправить запросы на выпавшие пакеты(второе)
                            sent = true;
                        } else {
                            sent = false;
                        }
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        owner.bluetoothModule.lostPacketsRequestsCounter += 1;
                        Arrays.fill(lll, (byte) 0);
                        // Setting x to sequenceCounter ends the outer loop after this last packet.
                        x = owner.bluetoothModule.sequenceCounter;
                    }
                }
            }
        } else {//if no lost packets
            owner.bluetoothModule.averageLost = 0;
            // With nothing lost, the packet counter is moved to the end of the scanned range plus
            // its 100-entry margin.
            owner.bluetoothModule.ecgPacketCounter = owner.bluetoothModule.dlitelnost + 100;
            sent = false;
        }
        // The next run fills lostPacketsRequests from slot 0 again.
        owner.bluetoothModule.lostPacketsRequestsCounter = 0;//reset lost packet requests counter
        owner.bluetoothModule.requestLostPacketSent = sent;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The flag is cleared last, after the 100 ms pause, so the request counts as in progress
        // until the very end.
        owner.requestLostPacketThreadStarted = false;
    }
}
