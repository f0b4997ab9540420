package com.solrolix.kolibri;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

/**
 * Wraps the default Bluetooth adapter and collects the addresses of paired devices whose name
 * contains "Kolibri".
 */
public class BluetoothUtils {

    // Array with paired mDevices to get MAC address
    public ArrayList<String> address = new ArrayList<>();

    // Bluetooth vars
    public BluetoothAdapter bluetoothAdapter;
    // Paired mDevices
    public Set<BluetoothDevice> pairedDevices;

    public BluetoothUtils() {
        // getDefaultAdapter returns null on devices without Bluetooth, and the methods below call
        // the adapter without checking.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @TargetApi(Build.VERSION_CODES.S)
    public static void requestBtConnectPermission(Activity activity) {
        // The request needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN, which exist only from Android 12
        // (S); older versions show nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(R.string.permission_bluetooth_dailog);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Request code 121 identifies this request in the activity's permission result
                    // callback.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 121);
                }
            });
            dialog.setNegativeButton(R.string.menu_app_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                    // needed to start the settings screen from it.
                    Context context = activity.getApplicationContext();
                    if(context != null){
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });
            dialog.create().show();
        }
    }

    @SuppressLint("MissingPermission")
    /*
	 * Method to check bluetooth status and turn it on
	 */
    public void adapterPowerOn() {

        // Only the off and turning-off states trigger enable(); turning-on and on are left as they
        // are.
        switch (getBtState()) {

            //If the bluetooth has been turned off
            case BluetoothAdapter.STATE_OFF:

                bluetoothAdapter.enable();

                break;
            //If the bluetooth is currently in the process of turning off
            case BluetoothAdapter.STATE_TURNING_OFF:

                try {

                    // Gives the adapter a short time to finish turning off before asking it to
                    // turn on again.
                    Thread.sleep(100);

                } catch (InterruptedException e) {e.printStackTrace();}

                bluetoothAdapter.enable();

                break;
        }

    }

    @TargetApi(31)
    public void adapterPowerOnS(Activity activity) {
        // From Android 12 enable() needs BLUETOOTH_CONNECT, so without it the user is asked and
        // the adapter is left unchanged.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            requestBtConnectPermission(activity);
        }
        else
        {
            switch (getBtState()) {

                //If the bluetooth has been turned off
                case BluetoothAdapter.STATE_OFF:

                    bluetoothAdapter.enable();

                    break;
                //If the bluetooth is currently in the process of turning off
                case BluetoothAdapter.STATE_TURNING_OFF:

                    try {

                        Thread.sleep(100);

                    } catch (InterruptedException e) {e.printStackTrace();}

                    bluetoothAdapter.enable();

                    break;
            }
        }
    }

    @SuppressLint("MissingPermission")
    /*
	 * Method to check the bluetooth permission and, if granted,
	 * turn bluetooth on and collect the paired Kolibri devices.
	 */

    public boolean btInit(Activity activity) {
        boolean result = false;
        // Returns false while the permission is still being requested, even if the user later
        // grants it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestBtConnectPermission(activity);
            } else {
                result = btStart(activity);
            }
        }
        else result = btStart(activity);
        return result;
    }

    @SuppressLint("MissingPermission")
    public final Boolean btStart(Activity activity) {

        // Cancel searching devices
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        //Turn bluetooth on if it is disabled
        if (!bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                adapterPowerOnS(activity);
            }
            else
            {
                adapterPowerOn();
            }
        }

        // enable() is asynchronous, so the state is checked again and given another 100 ms, then up
        // to 5 s more while the adapter is turning on.
        if (getBtState() != BluetoothAdapter.STATE_ON) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                adapterPowerOnS(activity);
            }
            else
            {
                adapterPowerOn();
            }

            try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
            for (int i = 0; i < 50 && getBtState() == BluetoothAdapter.STATE_TURNING_ON; i++) {
                try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
            }

        }

        pairedDevices = bluetoothAdapter.getBondedDevices();

        // With no bonded devices at all, the address list is left empty.
        address.clear();
        if (pairedDevices.size() == 0) {
            return false;
        }

        int TOTAL_PAIRED_DEVICES = 0;

        for (BluetoothDevice device : pairedDevices) {

            String dev = device.getName();
            if (dev != null) {

                // Matching is by device name, and the list is rebuilt on each call.
                if (dev.contains("Kolibri")) {
                    address.add("" + device.getAddress());
                    TOTAL_PAIRED_DEVICES = TOTAL_PAIRED_DEVICES + 1;
                }
            }
        }
        boolean result = TOTAL_PAIRED_DEVICES != 0;
        return result;
    }


    public int getBtState() {

        return bluetoothAdapter.getState();

    }

}
