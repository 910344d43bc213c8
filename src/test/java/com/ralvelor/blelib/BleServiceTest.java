/*
 * Drives BleService under Robolectric: start grants the Bluetooth permissions, creates the service
 * and registers a BleBroadcastReceiver that forwards events to the client, which records found
 * names, responses and errors. One test feeds a batch of scan results straight into the scanner's
 * callbacks and expects only the device advertising the service UUID. The other lets
 * SmartLockStandIn advertise and connect, then pushes notification packets, sends a 40-byte APDU
 * and raises an adapter error. Results arrive through the main looper, so each step idles it
 * before asserting.
 */
package com.ralvelor.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.ralvelor.baselib.AbstractDevice;
import com.ralvelor.blelib.error.BleErrorEnum;
import com.ralvelor.standin.SmartLockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** BleService's reassembly and chunking rules, through its public calls and the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * All three UUIDs are 16-bit values in the Bluetooth base UUID form; the lock and the service
     * are set up with the same three.
     */
    private static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID writeUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID notifyUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private final List<byte[]> responses = new ArrayList<>();
    private final List<BleErrorEnum> errors = new ArrayList<>();
    private final List<String> found = new ArrayList<>();
    private BleService service;

    private final BleCallback client = new BleCallback() {
        @Override
        public void onDeviceFound(BleDevice device) {
            found.add(device.getName());
        }

        @Override
        public void onSearchTimeout(List<BleDevice> deviceList) {
        }

        @Override
        public void onSearchListUpdated(List<BleDevice> deviceList) {
            // Connects to the first listed device on every list update, which is how the lock test
            // gets connected without calling connectToDevice itself.
            service.connectToDevice(deviceList.get(0), 10000, 0);
        }

        @Override
        public void onError(BleErrorEnum error) {
            errors.add(error);
        }

        @Override
        public void onDeviceConnected(AbstractDevice device) {
        }

        @Override
        public void onApduResponse(byte[] responseApdu) {
            responses.add(responseApdu);
        }

        @Override
        public void onDeviceDisconnected() {
        }
    };

    private static void idle() {
        // Runs everything posted to the main looper; each assertion on the recorded lists follows
        // an idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the service is created; the receiver carries service
        // events to the client callback.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        service = Robolectric.buildService(BleService.class).create().get();
        BleBroadcastReceiver.registerReceivers(app, new BleBroadcastReceiver(client));
        return app;
    }

    private static ScanResult advertising(String name, String address, byte[] record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L);
    }

    @Test
    public void batchResultsListOnlyDevicesOfTheService() throws Exception {
        start();
        service.activate(serviceUuid, writeUuid, notifyUuid,
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 10000, 10000);
        // 18 bytes: length 0x11 counts the type byte 0x07 plus 16 UUID bytes, and the UUID is
        // written low half first in little-endian order, as advertising data stores 128-bit UUIDs.
        byte[] lockRecord = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).put((byte) 0x07)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits()).array();
        // Headphones sends only a flags field, so it carries no service UUID.
        List<ScanResult> batch = Arrays.asList(
                advertising("Headphones", "00:11:22:33:44:77", new byte[] {0x02, 0x01, 0x06}),
                advertising("Room 201", "00:11:22:33:44:78", lockRecord));
        // Results are handed straight to every scan callback the shadow scanner holds, iterating
        // over a copy of its list.
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onBatchScanResults(batch);
        }
        idle();
        assertEquals(Arrays.asList("Room 201"), found);
    }

    @Test
    public void reassemblesNotificationsDropsMalformedOnesAndWritesInChunks() throws Exception {
        Application app = start();
        SmartLockStandIn lock = new SmartLockStandIn("Room 201", "00:11:22:33:44:66", serviceUuid, writeUuid, notifyUuid);
        service.activate(serviceUuid, writeUuid, notifyUuid,
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 10000, 10000);
        // advertise makes the lock visible to the scan; the client's onSearchListUpdated then
        // connects, and the lock sends its SELECT.
        lock.advertise();
        idle();
        // the lock's SELECT arrived whole
        assertEquals(1, responses.size());
        // Lc 07 matches the seven bytes after it.
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01},
                responses.get(0));

        BluetoothGatt gatt = lock.getConnection();
        BluetoothGattCharacteristic notify = gatt.getService(serviceUuid).getCharacteristic(notifyUuid);
        // a first package shorter than its header, one longer than its length byte, then a good one
        for (byte[] packet : new byte[][] {{0x05}, {0x02, 0x11, 1, 2, 3}, {0x04, 0x12, 1, 2}, {0x21, 3, 4}}) {
            notify.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
        idle();
        // Only one new response arrived, so both malformed packets were dropped, and errors is
        // still empty at the check below.
        assertEquals(2, responses.size());
        // The good message declares 4 bytes in its first byte and carries 1, 2 then 3, 4 across
        // two packets.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, responses.get(1));

        // 40 bytes go out as 18 + 19 + 3: the last write is package 3 of 3
        byte[] apdu = new byte[40];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        service.sendApdu(apdu);
        // After 18 and then 19 bytes, indices 0 to 36 are sent, so the last write is its header
        // 0x33 followed by 37, 38 and 39.
        assertArrayEquals(new byte[] {0x33, 37, 38, 39}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(0, errors.size());

        // the adapter's error state ends the link with error 1023
        new BluetoothStateReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        idle();
        // The last recorded entry is checked, so it must be the error this state change caused.
        assertEquals(BleErrorEnum.ERROR_1023, errors.get(errors.size() - 1));
    }
}
