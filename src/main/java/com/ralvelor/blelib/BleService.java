/*
 * Runs a bound Android service that scans for Bluetooth LE devices, connects to one chosen device
 * over GATT and exchanges request/reply byte messages with it, reporting outcomes as local
 * broadcasts. A client calls activate to set the service and characteristic UUIDs and start
 * scanning. onLeScan fills scannedDevices keyed by address, and connectToDevice reads that map to
 * open the GATT connection. The GATT callback then discovers the service, enables notifications
 * and broadcasts readiness. After that, sendApdu splits a message into chunks that
 * onCharacteristicWrite sends one after another, and onCharacteristicChanged reassembles the
 * length-prefixed reply. Search, connect and communication timeouts are Runnables posted on one
 * Handler, and aborting failures go through handleBleError, which disconnects, stops the service
 * and broadcasts an error id.
 */
package com.ralvelor.blelib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvelor.blelib.error.BleErrorEnum;
import com.ralvelor.bytes.ByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1003;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1004;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1005;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1007;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1008;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1009;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1010;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1011;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1012;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1013;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1014;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1015;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1016;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1017;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1018;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1019;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1020;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1021;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1022;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1023;
import static com.ralvelor.blelib.error.BleErrorEnum.ERROR_1031;

public final class BleService extends Service implements LeScanListener, BleChannel {

    private static final String TAG = "BLELIB";

    private final BleServiceBinder binder = new BleServiceBinder(this);
    /**
     * Created on the thread that creates the service; the timeouts, the connect task and the list
     * updater all run on it, so stopping work means removing these Runnables from it.
     */
    private final Handler handler = new Handler();
    /**
     * Single shared instances, so handler.removeCallbacks with the same object cancels every
     * pending post of each.
     */
    private final Runnable searchTimeoutTask = new SearchTimeoutTask();
    private final Runnable connectTimeoutTask = new ConnectTimeoutTask();
    private final Runnable communicationTimeoutTask = new CommunicationTimeoutTask();
    private final Runnable listUpdaterTask = new DeviceListUpdater();
    private final BroadcastReceiver btStateReceiver = new BtStateReceiver();
    private final BluetoothGattCallback gattCallback = new BleGattCallback();

    /**
     * Devices seen during the scan, keyed by Bluetooth address; an entry is replaced on each
     * sighting so its stored time and RSSI stay current. Cleared on activate, after services are
     * discovered, on connect timeout and on destroy.
     */
    private final Map<String, ScannedDevice> scannedDevices = new HashMap<>();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    private BluetoothLeScanner leScanner;                       // api 21+
    private ScanCallback leScanCallback;                        // api 21+
    private BluetoothAdapter.LeScanCallback legacyScanCallback; // api 18 & 19

    /**
     * Set by activate; used when discovering services and when disabling notifications in
     * disconnect.
     */
    private UUID serviceUuid;
    private UUID writeCharUuid;
    private UUID notifyCharUuid;
    private UUID descriptorUuid;

    /**
     * Resolved in onServicesDiscovered; until writeCharacteristic is set, sendApdu fails its null
     * check and reports an error instead of writing.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Chunks of the current message still to send; the head is removed on each write and the next
     * one is sent from onCharacteristicWrite.
     */
    private List<byte[]> writeBuffer = new ArrayList<>();
    private boolean searching = false;
    /**
     * Bytes still missing from the reply being assembled; any value <= 0 means the next
     * notification is taken as the first packet of a new reply.
     */
    private int expectedReadLength = -1;
    /**
     * Holds the reply being assembled, sized from its first packet; null between replies.
     */
    private ByteBuffer readBuffer = null;

    /**
     * Millisecond delays for Handler.postDelayed. A searchTimeout of 0 scans without a timeout, a
     * communicationTimeout <= 0 posts no communication timeout, and connectionTimeout is passed to
     * BleUtils.removeExpired when pruning the device list.
     */
    private int searchTimeout = 0;
    private int communicationTimeout = 0;
    private int connectionTimeout = 0;
    /**
     * Set from the GATT state callbacks; while true, scan results are ignored.
     */
    private boolean connected = false;

    /**
     * Validates both timeouts before changing any state, so a rejected call leaves the previous
     * configuration in place. A searchTimeout of 0 is accepted and means an unlimited scan, while
     * connectionTimeout must be positive. The stored connectionTimeout only drives list pruning;
     * connectToDevice takes its own, separate timeout for the connect attempt.
     */
    @Override
    public void activate(UUID serviceUuid, UUID writeCharUuid, UUID notifyCharUuid, UUID descriptorUuid,
                         int searchTimeout, int connectionTimeout)
            throws BleException {
        Log.i(TAG, String.format("searchForDevices, searchTimeout: %s", searchTimeout));

        if (searchTimeout < 0) {
            Log.e(TAG, BleErrorEnum.ERROR_1030.getMessage());
            throw new BleException(BleErrorEnum.ERROR_1030);
        }

        if (connectionTimeout <= 0) {
            Log.e(TAG, BleErrorEnum.ERROR_1032.getMessage());
            throw new BleException(BleErrorEnum.ERROR_1032);
        }

        this.serviceUuid = serviceUuid;
        this.writeCharUuid = writeCharUuid;
        this.notifyCharUuid = notifyCharUuid;
        this.descriptorUuid = descriptorUuid;

        setSearchTimeout(searchTimeout);
        setConnectionTimeout(connectionTimeout);

        // Old results are dropped and any existing link is asked to disconnect; that finishes
        // asynchronously in handleDisconnected, which closes the GATT object.
        this.scannedDevices.clear();
        if (this.gatt != null) {
            this.gatt.disconnect();
        }    // disconnect previous connection

        // stopScan always removes the pending search-timeout and list-updater posts, so restarting
        // the scan does not leave two timers running.
        this.stopScan();        // cleanup scan before starting
        this.startScan();
    }

    // Communication
    @Override
    public synchronized void sendApdu(byte[] apdu) {
        Log.i(TAG, String.format("sendApdu --  Apdu: '%s'", new ByteArray(apdu)));
        try {
            // Both exist only after a connection was opened and services were discovered;
            // otherwise the BleException carries the code to handleBleError.
            BleUtils.checkNotNull(this.gatt, BleErrorEnum.ERROR_1001.getCode());
            BleUtils.checkNotNull(this.writeCharacteristic, BleErrorEnum.ERROR_1002.getCode());

            // Chunks are written without a protocol-level response; pacing between chunks still
            // comes from the onCharacteristicWrite callback.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            Log.i(TAG, "Setting Write to WRITE_TYPE_NO_RESPONSE done");

            // Split message, if it is too long and write each chunk (the callback will write the next part, if this is finished)
            this.writeBuffer = BleUtils.splitPayload(apdu);
            // Replaces any chunks left from a previous message, because writeBuffer was reassigned
            // just above.
            writeNextChunk();

            // A value of 0 or less disables the communication timeout for this message.
            if (this.communicationTimeout > 0) {
                this.handler.postDelayed(this.communicationTimeoutTask, this.communicationTimeout);
            }
        } catch (BleException e) {
            handleBleError(e.getErrorCode());
        }

        Log.i(TAG, "Triggering Writing done.");
    }

    // Connection
    @Override
    public synchronized boolean connectToDevice(BleDevice bleDevice, int connectionTimeout, int communicationTimeout) {
        Log.i(TAG, String.format("openConnectionToDevice: %s, connectionTimeout %s, communicationTimeout %s",
                bleDevice, connectionTimeout, communicationTimeout));

        this.stopScan();     // cancel active search for devices before trying to connect
        // Stored before the checks below, so it is kept even when the call then returns false.
        setCommunicationTimeout(communicationTimeout);

        if (bleDevice == null) {
            Log.e(TAG, "openConnectionToDevice not possible; BleDevice is null (which should not be the case)");
            return false;
        }

        BluetoothDevice device;

        Log.i(TAG, String.format("Connect to Device Called: '%s'", bleDevice));
        for (Map.Entry<String, ScannedDevice> entry : this.scannedDevices.entrySet()) {
            Log.i(TAG, String.format("Devices found so far. Key '%s'/Value '%s'", entry.getKey(), entry.getValue().getDevice().getName()));
        }

        if (!this.scannedDevices.containsKey(bleDevice.getUniqueId())) {
            Log.w(TAG, String.format("Device name '%s' is not in Devices List (Len: '%s')", bleDevice, this.scannedDevices.size()));
            return false;
        }

        device = this.scannedDevices.get(bleDevice.getUniqueId()).getDevice();

        if (bluetoothAdapter == null || device == null) {
            Log.i(TAG, "BluetoothAdapter not initialized or unspecified Device.");
            return false;
        }

        // connect to GATT server on the device. This will trigger the connect callback to give a response
        this.handler.postAtTime(new ConnectTask(device, connectionTimeout), 100);

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, String.format("BluetoothService: Local Binder Method-Call: %s", intent));
        return binder;
    }

    /**
     * Looks up the Bluetooth adapter. If the manager or adapter is missing it returns early:
     * bluetoothAdapter stays null, so startScan only logs and connectToDevice returns false, and
     * the state receiver is not registered. Otherwise it registers BtStateReceiver for the two
     * local broadcasts that it turns into errors.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate -- BleService");
        super.onCreate();

        this.connected = false;

        Log.i(TAG, String.format("BleLib Version '%s', Code '%s'", "1.1.0", 1));

        bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);

        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        Log.i(TAG, "onCreate: mBluetoothAdapter set from scratch");

        // Checks if mBluetoothAdapter is supported on the device.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        Log.i(TAG, "BT init done");

        // Setup BT Listener
        LocalBroadcastManager.getInstance(this).registerReceiver(this.btStateReceiver, new IntentFilter("com.ralvelor.BT_WAS_TURNED_OFF"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.btStateReceiver, new IntentFilter("com.ralvelor.BT_HAD_ERROR"));
    }

    /**
     * Unregisters the receiver, tears the connection down through disconnect and forgets scanned
     * devices.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy -- BleService");
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.btStateReceiver);

        disconnect();
        scannedDevices.clear();
    }

    /**
     * Any unbinding tears down the connection and, through disconnect, stops the service;
     * returning false means onRebind will not be called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, String.format("BluetoothService: Local UnBinder Method-Call: %s", intent));
        disconnect();
        return false;
    }

    /**
     * Stops scanning, cancels every timer Runnable, turns notifications off locally and on the
     * device, then asks the GATT object to disconnect. gatt.close happens later in
     * handleDisconnected, when the state callback arrives. The searching and connected flags are
     * reset whether or not a link existed. The method always ends with stopSelf, so every error
     * reported through handleBleError also stops the service.
     */
    @Override
    public void disconnect() {
        Log.i(TAG, "tearDown -- BleService");

        stopScan();
        removeAllCallbacks();

        if (this.gatt != null) {

            // disable further notifications from chip to here
            if (this.notifyCharacteristic != null) {
                this.gatt.setCharacteristicNotification(this.notifyCharacteristic, false);

                BluetoothGattDescriptor descriptor = this.notifyCharacteristic.getDescriptor(this.descriptorUuid);
                if (descriptor == null) {
                    Log.w(TAG, ERROR_1008.toString());
                } else {
                    if (descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        this.gatt.writeDescriptor(descriptor);
                    } else {
                        Log.w(TAG, ERROR_1009.toString());
                    }
                }
            }

            Log.i(TAG, "Now disconnect");
            this.gatt.disconnect();
        }

        Log.i(TAG, "Connection Closed.");
        this.searching = false;
        this.connected = false;

        stopSelf();

    }

    private void setCommunicationTimeout(int communicationTimeout) {
        this.communicationTimeout = communicationTimeout;
    }

    private int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    private void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    private void setSearchTimeout(int searchTimeout) {
        this.searchTimeout = searchTimeout;
    }

    /**
     * Starts a scan with the platform API that is available: BluetoothLeScanner in low-latency
     * mode on API 21+, startLeScan on older versions. Both paths post the search timeout unless
     * searchTimeout is 0, mark searching true and start the once-a-second list updater. Only the
     * legacy path checks whether the start failed, reporting that through handleBleError.
     */
    private void startScan() {
        if (this.bluetoothAdapter != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP /*API Level 21*/) {
                Log.d(TAG, "Init Callback in 'searchForDevices' (API Level 21+)");

                this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                ScanSettings settings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // An empty filter list passes every advertisement to LollipopScanCallback, which
                // is given serviceUuid.
                List<ScanFilter> filters = new ArrayList<>();
                leScanCallback = new LollipopScanCallback(this, this, serviceUuid);

                this.leScanner.startScan(filters, settings, this.leScanCallback);
                Log.d(TAG, "Scan started successfully (API Level 21+).");

                // if search timeout is custom infinite, it will run infinite. output warning
                if (this.searchTimeout == 0) {
                    Log.w(TAG, "This search is running infinite, so pay attention, what you are doing (this is draining your battery!). There is no timeout. scanTimeout will not be called");
                } else {
                    this.handler.postDelayed(this.searchTimeoutTask, this.searchTimeout);
                }

                this.searching = true;
                // First run of DeviceListUpdater after 1000 ms; it then reposts itself.
                this.handler.postDelayed(this.listUpdaterTask, 1000);

            } else {
                Log.d(TAG, "Init Callback in 'searchForDevices' (API Level 18 & 19)");

                legacyScanCallback = new LegacyScanCallback(this, this.serviceUuid);
                if (this.bluetoothAdapter.startLeScan(legacyScanCallback)) {
                    Log.d(TAG, "Scan started successfully (API Level 18 & 19).");

                    if (this.searchTimeout == 0) {
                        Log.w(TAG, "This search is running infinite, so pay attention, what you are doing (this is draining your battery!). There is no timeout. scanTimeout will not be called");
                    } else {
                        this.handler.postDelayed(this.searchTimeoutTask, this.searchTimeout);
                    }

                    this.searching = true;
                    this.handler.postDelayed(this.listUpdaterTask, 1000);

                } else {
                    handleBleError(ERROR_1010.getCode());
                }
            }

        } else {
            Log.w(TAG, "mBluetoothAdapter is null in startScan()");
        }
    }

    /**
     * Always removes the search-timeout and list-updater posts, even when no scan runs. The
     * platform scan is stopped only while searching is true, and searching is cleared only when
     * the matching scanner or adapter is non-null.
     */
    private void stopScan() {

        Log.i(TAG, String.format("cancelSearch -- BleService. isSearching: '%s'", this.searching));
        this.handler.removeCallbacks(this.searchTimeoutTask);
        this.handler.removeCallbacks(this.listUpdaterTask);

        if (this.searching) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP /*API Level 21*/) {
                if (leScanner != null) {
                    leScanner.stopScan(this.leScanCallback);
                    this.searching = false;
                    Log.i(TAG, "now scanning stopped (API Level 21+)");
                } else {
                    Log.w(TAG, "mLEScanner is null (API Level 21+)");
                }

            } else {
                if (bluetoothAdapter != null) {
                    this.bluetoothAdapter.stopLeScan(legacyScanCallback);
                    this.searching = false;
                    Log.i(TAG, "now scanning stopped (API Level 18 & 19)");
                } else {
                    Log.w(TAG, "mBluetoothAdapter is null (API Level 18 & 19)");
                }
            }
        } else {
            Log.d(TAG, "Cancel Search; but search is not running.");
        }
    }

    /**
     * Cancels the four shared timer Runnables; ConnectTask instances are created per
     * connectToDevice call and are not removed here.
     */
    private void removeAllCallbacks() {
        this.handler.removeCallbacks(this.connectTimeoutTask);
        this.handler.removeCallbacks(this.communicationTimeoutTask);
        this.handler.removeCallbacks(this.searchTimeoutTask);
        this.handler.removeCallbacks(this.listUpdaterTask);
    }

    /**
     * Takes the head of writeBuffer, loads it into the write characteristic and starts the GATT
     * write. The chunk is removed before writing, so a failed write is not retried. It is called
     * from sendApdu for the first chunk and from onCharacteristicWrite for each later one; an
     * empty buffer only logs.
     */
    private void writeNextChunk() throws BleException {
        if (this.writeBuffer.isEmpty()) {
            Log.e(TAG, "No Elements in Write Buffer to write");
            return;
        }

        byte[] elem = this.writeBuffer.remove(0);

        Log.d(TAG, String.format("Writing data: '%s'", new ByteArray(elem)));
        if (!this.writeCharacteristic.setValue(elem)) {
            throw new BleException(ERROR_1003);
        }
        Log.d(TAG, "setValue done for Writing data");

        if (!this.gatt.writeCharacteristic(writeCharacteristic)) {
            throw new BleException(ERROR_1004);
        }
        Log.d(TAG, "writeCharacteristic done + removed from Stack");
    }

    // Callback for Device detection
    @Override
    public void onLeScan(BluetoothDevice newDevice, int rssi) {
        if (this.connected) {
            Log.d(TAG, "Ignoring addDevice/ScanRecord, as we are connected");
            return;
        }

        String deviceName = newDevice.getName();
        if (deviceName == null) {
            return;
        }   // devices without a name are ignored

        boolean deviceListHasChanged = false;

        Log.i(TAG, String.format("Add Device Called: '%s', Address '%s'", deviceName, newDevice.getAddress()));

        final Date now = new Date();

        if (this.scannedDevices.containsKey(newDevice.getAddress())) {
            Log.d(TAG, String.format("Device with Address '%s' (Name: '%s') is already in the List", newDevice.getAddress(), newDevice.getName()));
            this.scannedDevices.put(newDevice.getAddress(), new ScannedDevice(newDevice, now, rssi));

        } else {
            Log.d(TAG, String.format("Device with Address '%s' (Name: '%s') added to List; Time found '%s'", newDevice.getAddress(), newDevice.getName(), now));

            this.scannedDevices.put(newDevice.getAddress(), new ScannedDevice(newDevice, now, rssi));
            deviceListHasChanged = true;

            Log.d(TAG, "Trigger Intent BT_DEVICE_FOUND");

            Intent intent = BleUtils.buildDeviceIntent("com.ralvelor.BT_DEVICE_FOUND", newDevice, rssi);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // A true result from removeExpired is treated as a change to the list.
        if (BleUtils.removeExpired(now, this.scannedDevices, getConnectionTimeout())) {
            deviceListHasChanged = true;
        }

        if (deviceListHasChanged) {
            Log.d(TAG, "Devices found have changed, update and send intent");
            Intent intent = new Intent("com.ralvelor.BT_SEARCH_LIST_HAS_UPDATED");
            intent.putParcelableArrayListExtra("bleDeviceList", BleUtils.toDeviceList(this.scannedDevices));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Log.d(TAG, "Devices found have _not_ changed");
        }

    }

    /**
     * Central failure path. It disconnects first, which also stops the service and all timers,
     * then broadcasts BLUETOOTH_ERROR with the numeric id, so teardown has already started when
     * receivers see the error. fromCode maps the id back to its enum only for logging.
     */
    private void handleBleError(int errorId) {
        Log.i(TAG, String.format("gotBluetoothError %s", BleErrorEnum.fromCode(errorId)));
        disconnect();
        Log.e(TAG, BleErrorEnum.fromCode(errorId).toString());
        Intent intent = new Intent("com.ralvelor.BLUETOOTH_ERROR");
        intent.putExtra("errorId", errorId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Receives GATT events and drives the sequence connect, discover services, enable
     * notifications, then the ready broadcast. After that it paces chunked writes and reassembles
     * the replies that arrive as notifications.
     */
    public final class BleGattCallback extends BluetoothGattCallback {
        /*
            status -- GATT_* status code, 0 = success.
            newState -- connection state, 0 = disconnected, 2 = connected.
        */

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, String.format("onConnectionStateChange, State: '%s', newState: '%s'", status, newState));
            super.onConnectionStateChange(gatt, status, newState);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "STATE_CONNECTED");
                    handleConnected(status);
                    connected = true;
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "STATE_DISCONNECTED");
                    handleDisconnected(status);
                    connected = false;
                    break;

                // Intermediate or unknown states are escalated to an error only when status is not
                // success; otherwise they are just logged.
                case BluetoothProfile.STATE_CONNECTING:
                case BluetoothProfile.STATE_DISCONNECTING:
                default:
                    handleUnexpectedState(status, newState);
                    break;
            }
        }

        /**
         * Cancels the connect timeout and starts service discovery even when status is not
         * success; such a status is only logged. It calls discoverServices on the outer gatt field
         * set by ConnectTask.
         */
        private void handleConnected(int status) {
            Log.d(TAG, String.format("stateConnected. Status '%s'", status));
            handler.removeCallbacks(connectTimeoutTask);

            logStatusError(status, ERROR_1011.getCode());

            // Attempts to discover services after successful connection. Triggers BLE-Callback (onServicesDiscovered) -- success callback is here
            boolean isStartingServiceDiscovery = gatt.discoverServices();
            Log.i(TAG, String.format("Attempting to start service discovery: '%s'", isStartingServiceDiscovery));
        }

        /**
         * Cancels the connect and communication timeouts, closes the GATT object and broadcasts
         * BT_DEVICE_DISCONNECTED. This is where the GATT object is released after disconnect()
         * requested the disconnect. The status check below only decides whether a warning is
         * logged.
         */
        private void handleDisconnected(int status) {
            handler.removeCallbacks(connectTimeoutTask);
            handler.removeCallbacks(communicationTimeoutTask);

            if (status == 19) {
                // intentional disconnection initiated by the other side
                Log.i(TAG, "Disconnect was triggered by other party/communication partner");
            } else {
                logStatusError(status, ERROR_1012.getCode());
            }

            Log.i(TAG, "Device ist disconnected. Sending Intent now.");
            Intent intent = new Intent("com.ralvelor.BT_DEVICE_DISCONNECTED");
            if (gatt != null) {
                Log.i(TAG, "stateDisconnected - now closing");
                gatt.close();
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        private void handleUnexpectedState(int status, int newState) {
            Log.w(TAG, String.format(Locale.ENGLISH,
                    "According to Android Doc, this is not a valid State. Status: %s, NewState %s", status, newState));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleBleError(ERROR_1013.getCode());
            }
        }

        /**
         * Logs the mapped error without aborting; used where a bad status is tolerated.
         */
        private void logStatusError(int status, int errorCode) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, BleErrorEnum.fromCode(errorCode).toString());
            }
        }

        /**
         * Each step must succeed in order: discovery status, service, both characteristics, local
         * notification enable, descriptor lookup, descriptor value and descriptor write. The first
         * failure throws a BleException whose code handleBleError reports, tearing the connection
         * down. On success, the read state is reset so the next notification starts a reply,
         * ACTIVATION_RESPONSE is broadcast with RSSI -1, and the scan list is emptied.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, String.format("onServicesDiscovered, status-im-Call: '%s'", status));
            super.onServicesDiscovered(gatt, status);

            try {
                // -- Callback ERrOR Case
                throwOnError(status, ERROR_1014.getCode());

                final BluetoothGattService service = gatt.getService(serviceUuid);
                BleUtils.checkNotNull(service, ERROR_1015.getCode());
                Log.i(TAG, "BLE Service Found");

                writeCharacteristic = service.getCharacteristic(writeCharUuid);
                notifyCharacteristic = service.getCharacteristic(notifyCharUuid);
                BleUtils.checkNotNull(writeCharacteristic, ERROR_1016.getCode());
                BleUtils.checkNotNull(notifyCharacteristic, ERROR_1017.getCode());

                if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                    throw new BleException(ERROR_1018);
                }

                final BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(descriptorUuid);
                BleUtils.checkNotNull(descriptor, ERROR_1019.getCode());

                // Here you specify that we want to enable notification for the client/mobile phone
                if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    throw new BleException(ERROR_1020);
                }

                // Now write the configured descriptor, which engages/enables notification on server side
                if (!BleService.this.gatt.writeDescriptor(descriptor)) {
                    throw new BleException(ERROR_1021);
                }

                // Callback SUCCESS Case: cancel a running device discovery, its result is ignored
                bluetoothAdapter.cancelDiscovery();

                // Resetting here keeps partial state from an earlier exchange from merging into
                // the first reply on this connection.
                expectedReadLength = -1;
                readBuffer = null;

                Log.i(TAG, "Services Discover + Notification registered - Sending Intent now.");
                Intent intent = BleUtils.buildDeviceIntent("com.ralvelor.ACTIVATION_RESPONSE", gatt.getDevice(), -1);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                scannedDevices.clear();

            } catch (BleException e) {
                handleBleError(e.getErrorCode());
            }
        }

        /**
         * Unlike logStatusError, this aborts the current step on any non-success status.
         */
        private void throwOnError(int status, int errorCode) throws BleException {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new BleException(BleErrorEnum.fromCode(errorCode));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, String.format("onCharacteristicWrite, '%s', state: '%s'", characteristic.getUuid(), status));
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (!writeBuffer.isEmpty()) {
                try {
                    writeNextChunk();
                } catch (BleException e) {
                    handleBleError(e.getErrorCode());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, String.format("onCharacteristicChanged, '%s'", characteristic.getUuid()));
            super.onCharacteristicChanged(gatt, characteristic);
            final byte[] data = characteristic.getValue();

            Log.i(TAG, String.format("Notify APDUs: '%s', Length of Package: '%s'", new ByteArray(data), data.length));

            // Byte 0 is signed, so a first packet can declare at most 127 bytes. A negative value,
            // or a packet too short for its two header bytes, drops the reply.
            if (expectedReadLength <= 0) {
                Log.d(TAG, String.format("expectedLengthToRead <= 0, more clearly it is: '%s'", expectedReadLength));
                // it is the first Package
                if (data.length < 2 || data[0] < 0) {
                    Log.w(TAG, String.format("Malformed first Package of Length '%s' is discarded", data.length));
                    discardResponse();
                    return;
                }
                // A declared length of 0 with a two-byte packet completes at once with an empty
                // reply.
                expectedReadLength = data[0];
                Log.d(TAG, String.format("This is the first Package of a logger result. Expected Length: '%s'", expectedReadLength));

                // alloc space for total result
                readBuffer = ByteBuffer.allocate(expectedReadLength);

                // write Package data without the 2 header Bytes
                final byte[] payload = stripTwoByteHeader(data);
                // Overflowing payloads are dropped rather than written, since put would throw
                // BufferOverflowException.
                if (payload.length > readBuffer.remaining()) {
                    Log.w(TAG, String.format("Package data of Length '%s' exceeds the expected Length '%s', response is discarded", payload.length, readBuffer.remaining()));
                    discardResponse();
                    return;
                }
                readBuffer.put(payload);

                // alter how many bytes needs to be read (subtract the actual data minus the 2 Bytes overhead)
                expectedReadLength -= data.length - 2;

                Log.d(TAG, String.format("We copied '%s' Bytes to the read Buffer, so there are '%s' Bytes left to read", data.length - 2, expectedReadLength));

            } else {
                // A continuation packet needs at least its header byte and a reply already in
                // progress.
                if (data.length < 1 || readBuffer == null) {
                    Log.w(TAG, String.format("Malformed Package of Length '%s' is discarded", data.length));
                    discardResponse();
                    return;
                }
                final byte[] payload = stripOneByteHeader(data);
                if (payload.length > readBuffer.remaining()) {
                    Log.w(TAG, String.format("Package data of Length '%s' exceeds the remaining Length '%s', response is discarded", payload.length, readBuffer.remaining()));
                    discardResponse();
                    return;
                }
                readBuffer.put(payload);

                expectedReadLength -= (data.length - 1);

                Log.d(TAG, String.format("We copied '%s' Bytes to the read Buffer, so there are '%s' Bytes left to read", data.length - 1, expectedReadLength));
            }

            // expectedReadLength always equals readBuffer.remaining() at this point, because
            // oversized payloads were rejected above. So this fires exactly when the buffer is
            // full, and array() holds only reply bytes.
            if (expectedReadLength <= 0) {
                Log.i(TAG, "We read everything, it seems. Send Intent and we are good");
                handler.removeCallbacks(communicationTimeoutTask);

                final Intent intent = new Intent("com.ralvelor.BT_APDU_RESPONSE");
                intent.putExtra("responseAdpu", readBuffer.array());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                expectedReadLength = -1;
                readBuffer = null;

            } else {
                Log.i(TAG, String.format("There are more reads required. '%s' Bytes left to read.", expectedReadLength));
            }
        }

        /**
         * Drops the reply in progress so the next notification starts a new one. The communication
         * timeout stays posted, so with a positive timeout a dropped reply ends in ERROR_1007
         * unless a complete reply arrives first.
         */
        private void discardResponse() {
            expectedReadLength = -1;
            readBuffer = null;
        }

        /** Cut off the first 2 header Bytes */
        private byte[] stripTwoByteHeader(byte[] data) {
            // The header byte is split into nibbles only for logging; the returned payload does
            // not depend on them.
            byte totalPackageLen = BleUtils.lowNibble(data[1]);
            byte currentPackageNum = BleUtils.highNibble(data[1]);
            Log.d(TAG, String.format("Package %s of %s", currentPackageNum, totalPackageLen));

            return trimLeadingBytes(2, data);
        }

        /**
         * Same as stripTwoByteHeader but with the header in byte 0; the caller has already checked
         * that data holds at least one byte.
         */
        private byte[] stripOneByteHeader(byte[] data) {
            byte totalPackageLen = BleUtils.lowNibble(data[0]);
            byte currentPackageNum = BleUtils.highNibble(data[0]);
            Log.d(TAG, String.format("Package %s of %s", currentPackageNum, totalPackageLen));

            return trimLeadingBytes(1, data);
        }

        /**
         * Returns a copy without the first cntToTrim bytes; callers check the length beforehand,
         * so the new size is never negative.
         */
        private byte[] trimLeadingBytes(int cntToTrim, byte[] data) {
            byte[] newData = new byte[data.length - cntToTrim];
            System.arraycopy(data, cntToTrim, newData, 0, data.length - cntToTrim);
            return newData;
        }
    }

    /**
     * Opens the GATT connection with autoConnect false, making it a direct attempt, and stores the
     * result in gatt. For a positive timeout it posts the connect timeout, which handleConnected
     * or handleDisconnected removes.
     */
    private final class ConnectTask implements Runnable {

        private final BluetoothDevice device;
        private final int connectionTimeout;

        ConnectTask(BluetoothDevice device, int connectionTimeout) {
            this.device = device;
            this.connectionTimeout = connectionTimeout;
        }

        @Override
        public void run() {
            Log.i(TAG, "Trying to create a new connection to " + device.toString());
            gatt = device.connectGatt(getApplicationContext(), false, gattCallback);

            if (this.connectionTimeout > 0) {
                handler.postDelayed(connectTimeoutTask, this.connectionTimeout);
            }
        }
    }

    /**
     * Fires when no connected or disconnected state arrived in time; it clears the scan list, so
     * connectToDevice fails until new scan results arrive.
     */
    private final class ConnectTimeoutTask implements Runnable {
        @Override
        public void run() {

            scannedDevices.clear();
            handleBleError(ERROR_1005.getCode());
        }
    }

    /**
     * Fires when a sent message got no complete reply in time.
     */
    private final class CommunicationTimeoutTask implements Runnable {
        @Override
        public void run() {
            handleBleError(ERROR_1007.getCode());
        }
    }

    /**
     * Ends the search through disconnect, which stops the scan and the service but keeps
     * scannedDevices, so the broadcast still lists the devices found.
     */
    private final class SearchTimeoutTask implements Runnable {
        @Override
        public void run() {

            Log.i(TAG, "Search Timeout occurred. Do Callback with List of Devices Found");
            disconnect();
            Intent intent = new Intent("com.ralvelor.BT_SEARCH_HAS_TIMEOUT");
            intent.putParcelableArrayListExtra("bleDeviceList", BleUtils.toDeviceList(scannedDevices));
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Prunes stale devices once a second while posted and broadcasts the list only when pruning
     * changed it. stopScan and removeAllCallbacks end the loop by removing the pending post.
     */
    private final class DeviceListUpdater implements Runnable {
        @Override
        public void run() {

            boolean deviceListHasChanged = false;
            if (BleUtils.removeExpired(new Date(), BleService.this.scannedDevices, getConnectionTimeout())) {
                deviceListHasChanged = true;
            }

            if (deviceListHasChanged) {
                Log.d(TAG, "BleDevicesFoundListUpdater - List changed, do callback");

                Intent intent = new Intent("com.ralvelor.BT_SEARCH_LIST_HAS_UPDATED");
                intent.putParcelableArrayListExtra("bleDeviceList", BleUtils.toDeviceList(scannedDevices));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            } else {
                Log.d(TAG, "BleDevicesFoundListUpdater - List did not change");
            }

            handler.postDelayed(listUpdaterTask, 1000);
        }
    }

    /** BLE Error receiver */
    private final class BtStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context caller, Intent intent) {

            // Each action maps to its own error code, and any other action uses ERROR_1031. Every
            // case ends in handleBleError, so the connection is torn down and the service stops.
            switch (intent.getAction()) {
                case "com.ralvelor.BT_WAS_TURNED_OFF":
                    handleBleError(ERROR_1022.getCode());
                    break;

                case "com.ralvelor.BT_HAD_ERROR":
                    handleBleError(ERROR_1023.getCode());
                    break;

                default:
                    handleBleError(ERROR_1031.getCode());
            }
        }
    }
}
