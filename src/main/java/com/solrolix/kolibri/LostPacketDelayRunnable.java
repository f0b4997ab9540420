package com.solrolix.kolibri;

/**
 * Handler that stores the result of BluetoothModule.requestLostPacketsOf as the lost-packet-sent flag, then
 * holds this thread for 100 ms.
 */
final class LostPacketDelayRunnable implements Runnable {

    private final BluetoothReadRunnable owner;

    LostPacketDelayRunnable(BluetoothReadRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.bluetoothModule.requestLostPacketSent = BluetoothModule.requestLostPacketsOf(owner.bluetoothModule);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
