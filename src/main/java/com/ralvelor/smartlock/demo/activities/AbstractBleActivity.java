/*
 * Drives the phone's side of a smart-lock session over BLE. connectToSmartlock registers the
 * broadcast receivers and binds BleService. Once the service is bound, activateService starts a
 * search with the lock's UUIDs, and the first non-empty search list picks a lock and connects to
 * it. From then on, each APDU that arrives through onApduResponse is answered by CardLib and sent
 * back. Every outcome goes to the fragment from getCurrentFragment, so a subclass must have one in
 * place before any callback fires, and onDestroy undoes the registrations and the binding.
 */
package com.ralvelor.smartlock.demo.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvelor.baselib.AbstractDevice;
import com.ralvelor.blelib.BleBroadcastReceiver;
import com.ralvelor.blelib.BleDevice;
import com.ralvelor.blelib.BleException;
import com.ralvelor.blelib.BleService;
import com.ralvelor.blelib.BleChannel;
import com.ralvelor.blelib.BluetoothStateReceiver;
import com.ralvelor.blelib.BleCallback;
import com.ralvelor.blelib.error.BleErrorEnum;
import com.ralvelor.smartlock.R;
import com.ralvelor.smartlock.demo.fragments.BaseLockFragment;
import com.ralvelor.smartlock.demo.nfc.CardLib;

import java.util.List;
import java.util.UUID;

/**
 * Connects to the smart lock through BleService and lets the lock read the token: every command
 * APDU the lock sends is answered by CardLib. The fragment on screen shows what happens.
 */
public abstract class AbstractBleActivity extends Activity implements BleCallback {
    private static final String tag = AbstractBleActivity.class.getSimpleName();

    /** Client characteristic configuration descriptor, which switches notifications on. */
    private static final UUID notificationDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int searchTimeout = 10000;
    private static final int connectionTimeout = 10000;
    private static final int communicationTimeout = 5000;

    private final BleBroadcastReceiver bleReceiver = new BleBroadcastReceiver(this);
    private final BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver();
    /**
     * Stops the state receiver from being registered twice, and from being unregistered when it
     * never was, which would throw.
     */
    private boolean stateReceiverRegistered = false;
    /**
     * True once bindService has succeeded; later connects reuse the binding.
     */
    private boolean bound = false;
    private BleChannel bleService;
    /**
     * Set by the first usable search list so that later list updates in the same search cannot
     * start a second connection; activateService clears it.
     */
    private boolean lockChosen = false;
    private BleDevice connectedLock;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder itself is cast to BleChannel, so BleService must return a binder that
            // implements it.
            bleService = (BleChannel) binder;
            // On the first bind, activation can only happen here, because bindService returns
            // before the service is connected.
            activateService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, connectToSmartlock only registers receivers, because bound stays
            // true.
            bleService = null;
        }
    };

    /**
     * @return the fragment on screen, which shows the lock's state
     */
    protected abstract BaseLockFragment getCurrentFragment();

    /**
     * Searches for a smart lock and connects to the first one found.
     */
    public void connectToSmartlock() {
        BleBroadcastReceiver.registerReceivers(this, bleReceiver);
        if (!stateReceiverRegistered) {
            registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            stateReceiverRegistered = true;
        }
        if (!bound) {
            // bindService returns false when the service cannot be bound; bound then stays false,
            // and the next call tries again.
            bound = bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (bleService != null) {
            activateService();
        }
    }

    private void activateService() {
        // Cleared before each search so that its results can pick a lock.
        lockChosen = false;
        try {
            bleService.activate(UUID.fromString(getString(R.string.smartlock_service_uuid)),
                    UUID.fromString(getString(R.string.smartlock_write_uuid)),
                    UUID.fromString(getString(R.string.smartlock_notify_uuid)),
                    notificationDescriptor, searchTimeout, connectionTimeout);
        } catch (BleException e) {
            // An activation failure reaches the screen through the same path as any other BLE
            // error.
            onError(BleErrorEnum.fromCode(e.getErrorCode()));
        }
    }

    @Override
    public void onDeviceFound(BleDevice device) {
        Log.d(tag, "Lock found: " + device.getName());
    }

    @Override
    public void onSearchListUpdated(List<BleDevice> deviceList) {
        // A null or empty list is skipped without setting lockChosen, so a later update that has
        // devices can still pick one.
        if (lockChosen || deviceList == null || deviceList.isEmpty()) {
            return;
        }
        lockChosen = true;
        final BleDevice lock = deviceList.get(0);
        getCurrentFragment().showStatus(lock.getName());
        // Only a true result tells the fragment that the connection is ready.
        if (bleService.connectToDevice(lock, connectionTimeout, communicationTimeout)) {
            getCurrentFragment().onConnectionReady();
        }
    }

    @Override
    public void onSearchTimeout(List<BleDevice> deviceList) {
        // Once a lock has been chosen, a timeout is ignored because the connection has already
        // begun.
        if (!lockChosen) {
            getCurrentFragment().showStatus(getString(R.string.no_lock_found));
            getCurrentFragment().setControlsEnabled(false);
        }
    }

    @Override
    public void onDeviceConnected(AbstractDevice device) {
        // The cast assumes the service reports BleDevice instances; the device is kept so the
        // disconnect callback can still pass it on.
        connectedLock = (BleDevice) device;
        getCurrentFragment().onDeviceStateChanged(true, connectedLock);
    }

    @Override
    public void onApduResponse(byte[] responseApdu) {
        // Each APDU from the lock is answered at once with CardLib.processApdu's reply, so the
        // lock leads the exchange.
        bleService.sendApdu(CardLib.processApdu(responseApdu));
    }

    @Override
    public void onDeviceDisconnected() {
        getCurrentFragment().onDeviceStateChanged(false, connectedLock);
        // Cleared only after the fragment has been told, so the fragment still gets the lock that
        // went away.
        connectedLock = null;
    }

    @Override
    public void onError(BleErrorEnum error) {
        Log.w(tag, error.toString());
        getCurrentFragment().showStatus(error.getMessage());
        getCurrentFragment().setControlsEnabled(false);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
        // The state receiver and the binding are undone only if they were set up.
        if (stateReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver);
        }
        if (bound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
}
