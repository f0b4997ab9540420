/*
 * Polls the module's last-signal time every 100 ms, after a 2 s start pause, while ecgReady is
 * false and the listen thread runs. A gap over 2 s up to 20 s reopens the socket, and a longer gap
 * sends message 238.
 */
package com.solrolix.kolibri;

public final class BluetoothSignalLossRunnable implements Runnable {
    public final BluetoothModule bluetoothModule;

    public BluetoothSignalLossRunnable(BluetoothModule module) {
        bluetoothModule = module;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The non-short-circuit & reads both flags on each pass.
        while (!bluetoothModule.ecgReady & bluetoothModule.btListenThreadRunning) {
            long now = System.currentTimeMillis();
            if (now - bluetoothModule.btLastSignalTime > 2000L) {
                now = System.currentTimeMillis();
                if (now - bluetoothModule.btLastSignalTime <= 20000L) {
                    // Reopen the socket after a short signal loss
                    if (bluetoothModule.socketReset() && !bluetoothModule.ecgReady) {
                        // While resets succeed, the gap restarts here and never reaches the 20 s
                        // branch.
                        bluetoothModule.btLastSignalTime = System.currentTimeMillis();
                    }
                } else {
                    if (!bluetoothModule.flagLowPower) {
                        // This is repeated on each 100 ms pass while the gap stays above 20 s.
                        bluetoothModule.handler.sendEmptyMessage(238);
                    }
                }
            }

            // The flags are read again right after the pause, so a stop during it sends nothing more.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
