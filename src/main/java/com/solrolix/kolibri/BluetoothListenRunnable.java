/*
 * Waits until the owner's idle flag clears, opens the socket's input stream and discards one byte.
 * It then reads chunks of up to 74 bytes into successive slots of the owner's uberBufferMassive,
 * storing each chunk's length in the slot's byte 74 and advancing GLOBAL_LISTEN_COUNTER. Other
 * threads steer the loop by writing the owner's btListenThreadRunning, btListenThreadPause and
 * ecgReady flags, which it reads on every cycle. On exit it reads one more byte, closes the stream
 * and sets owner.inputStream to null.
 */
package com.solrolix.kolibri;

import java.io.IOException;

final class BluetoothListenRunnable implements Runnable {

    private final BluetoothModule owner;

    BluetoothListenRunnable(BluetoothModule owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // res becomes 1 only when getInputStream succeeds, so a failed open skips all reading and
        // goes straight to cleanup.
        int res = 0;
        // ждем пока поток разрешен...
        while (owner.btListenThreadIdle) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            owner.inputStream = owner.btSocket.getInputStream();
            res = 1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (res == 1) {
            try {
                owner.inputStream.read();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (res == 1) {
            /**
             * This expression is a loop that block each next cycle by flags:
             * ecgReady, btListenThreadPause.
             * We are stuck here until btListenThreadRunning is cleared or we have received the ecgReady.
             */
            while (owner.btListenThreadRunning & !owner.ecgReady) {
                /**
                 * This loop use for pausing this runnable unit.
                 */
                while (owner.btListenThreadPause & owner.btListenThreadRunning) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // An out-of-range counter is never used as an index; the loop idles 1 ms per
                    // pass until another thread moves the counter back into range.
                    if (owner.GLOBAL_LISTEN_COUNTER < 0 || owner.GLOBAL_LISTEN_COUNTER >= owner.uberBufferMassive.length) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // read returns at most 74, which fits in a byte; end of stream gives -1, which
                    // fails the check below, so the slot is not advanced.
                    byte res1 = (byte) owner.inputStream.read(owner.uberBufferMassive[owner.GLOBAL_LISTEN_COUNTER], 0, 74);
                    if (res1 > 0) {
                        if (res1 != (byte) 0xFF) {
                            // last byte of the slot keeps the number of bytes read
                            owner.uberBufferMassive[owner.GLOBAL_LISTEN_COUNTER][74] = res1;
                            owner.GLOBAL_LISTEN_COUNTER++;

                        } else {
                            owner.socketReset();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // After a read error the owner's socket is reset and the loop continues under
                    // the same flags.
                    owner.socketReset();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }
        if (owner.inputStream != null) {

            try {
                owner.inputStream.read();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                owner.inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        owner.inputStream = null;
    }
}
