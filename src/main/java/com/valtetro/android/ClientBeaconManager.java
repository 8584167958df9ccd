package com.valtetro.android;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.valtetro.android.data.User;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

/**
 * Process-wide singleton for transmitting this user's beacon and registering the iBeacon and
 * AltBeacon parsers.
 */
public class ClientBeaconManager {

    private Context mContext;
    private static ClientBeaconManager mBeaconManager;
    private BeaconTransmitter mBeaconTransmitter;
    private BeaconParser mAltBeaconParser;
    private BeaconParser mIBeaconParser;

    private ClientBeaconManager() {
    }

    private ClientBeaconManager(Context context) {
        this.mContext = context;
        initBeacons();
    }

    /**
     * singleton instance of this Class
     * @param context the Activity's context
     * @return instance of {@link ClientBeaconManager}
     */
    public static ClientBeaconManager getBeaconManager(Context context) {
        // The first caller's application context is kept in a static field. Contexts passed later are ignored.
        if (mBeaconManager == null) {
            mBeaconManager = new ClientBeaconManager(context.getApplicationContext());
        }

        return mBeaconManager;
    }

    /**
     * initialize beacons here
     */
    private void initBeacons() {
        // Nothing is created when the prerequisites fail, for example with Bluetooth off.
        // startBeacon retries later.
        if (checkPrerequisitesForBeacons()) {
            mIBeaconParser = new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            mAltBeaconParser = new BeaconParser()
                    .setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
            BeaconManager.getInstanceForApplication(mContext)
                    .getBeaconParsers().add(mIBeaconParser);
            BeaconManager.getInstanceForApplication(mContext)
                    .getBeaconParsers().add(mAltBeaconParser);
            mBeaconTransmitter = new BeaconTransmitter(mContext, mIBeaconParser);
            mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
            mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        }
    }

    /**
     * checks whether the beacon is been transmitted or not
     * @return boolean true if transmitting false otherwise
     */
    public boolean isDeviceTransmitting() {
        return mBeaconTransmitter != null && mBeaconTransmitter.isStarted();
    }

    /**
     * checks whether the device Supports Beacon or not by checking the sdk version and Bluetooth LE
     * @return boolean true if sdk version is at least Build.VERSION_CODES.LOLLIPOP and Bluetooth LE is available
     */
    public boolean isBeaconSupported() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        return mContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * checks pre-requisites needed for the beacon functionality
     * @return boolean true if pre-requisites satisfied false otherwise
     */
    private boolean checkPrerequisitesForBeacons() {
        // The library returns 0 when transmission is supported. The if has no braces, so the try
        // is its body, and any failure falls through to false.
        if( android.os.Build.VERSION.SDK_INT >= 21
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BeaconTransmitter.checkTransmissionSupported(mContext) == 0
                && ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled())
            try {
                ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser();
                return true;
            } catch (Exception e) {
                Log.d("MenuBase","****Bluetooth LE advertising unavailable");
            }

        return false;
    }

    /**
     * this method starts to transmit a beacon & notified that beacon has been started
     * advertising via a BeaconListener
     * @param beaconListener the listener set by the Activity that needs to be notified
     */
    public void startBeacon( BeaconListener beaconListener ) {
        // Initialises here if construction happened while the prerequisites were unmet.
        if (checkPrerequisitesForBeacons()) {
            if(mBeaconTransmitter == null) {
                initBeacons();
            }
            advertiseBeacon(beaconListener);
        } else {
            // -1 is this class's code for failures that carry no platform error code.
            beaconListener.onFailedToAdverise(-1);
        }
    }

    /**
     * stops advertising the beacon
     */
    public void stopBeacon() {
        // When the prerequisites no longer hold, for example Bluetooth was switched off, this does
        // nothing.
        if (checkPrerequisitesForBeacons()) {
            stopAdvertiseBeacon();
        }
    }

    /**
     * call the beacon to stop advertising
     */
    private void stopAdvertiseBeacon() {
        if (mBeaconTransmitter != null && mBeaconTransmitter.isStarted()) {
            mBeaconTransmitter.stopAdvertising();
        }
    }

    /**
     * starts to advertise the beacon
     * @param beaconListener the listener set by the Activity that needs to be notified
     */
    private void advertiseBeacon( BeaconListener beaconListener ) {
        // Throws NumberFormatException if the user id is not a decimal int.
        int userId = Integer.parseInt(new User(mContext).getId());
        //minor
        String userStringHex = Integer.toHexString(userId % 10000);
        //major
        String venueStringHex = Integer.toHexString(userId / 10000);
        String fillerMinor = "";
        if (userStringHex.length() < 4) {
            for( int i = 0; i < 4 - userStringHex.length(); i++) {
                fillerMinor += "0";
            }
            userStringHex = "0x" + fillerMinor + userStringHex;
        } else {
            userStringHex = "0x" + userStringHex;
        }
        String fillerMajor = "";
        if (venueStringHex.length() < 4) {
            for( int i = 0; i < 4 - venueStringHex.length(); i++) {
                fillerMajor += "0";
            }
            venueStringHex = "0x" + fillerMajor + venueStringHex;
        } else {
            venueStringHex = "0x" + venueStringHex;
        }

        org.altbeacon.beacon.Beacon beacon = new org.altbeacon.beacon.Beacon.Builder()
                .setId1("05250916-5C3C-46B8-BC6E-7AB10BAB74B3")
                .setId2(venueStringHex)
                .setId3(userStringHex)
                .setManufacturer(0x004c)
                .setTxPower(-59)
                .setDataFields(Arrays.asList(new Long[]{(long) 0})).build();

        mBeaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);

                // Success is reported only if the transmitter also reports that it has started.
                // Otherwise the listener gets -1.
                if(mBeaconTransmitter != null && mBeaconTransmitter.isStarted()) {
                    beaconListener.onBeaconStartedAdveritising();
                } else {
                    beaconListener.onFailedToAdverise(-1);
                }
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                beaconListener.onFailedToAdverise(errorCode);
            }
        });
    }

    /**
     * checks if Bluetooth is enabled and shows a toast if not
     * @return boolean true if Bluetooth is enabled
     */
    public boolean isBlueToothEnabled() {
        // Shows a toast as a side effect whenever Bluetooth is off.
        if (!((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            Toast.makeText(mContext, "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * notifies listener of the state of the beacon
     */
    public interface BeaconListener {
        void onBeaconStartedAdveritising();
        void onFailedToAdverise( int errorCode );
    }
}
