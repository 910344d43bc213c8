// Stand-in for the smart lock (a device that cannot be had here), driven through Robolectric's
// Bluetooth shadows. It advertises its service under a name that carries its room, accepts the
// connection, exposes the service, characteristics and descriptor that BleService looks up, sends
// SELECT and READ BINARY as notifications in BleService's package format, reassembles the app's
// chunked writes, checks the token's signature with the demo public key (the one that matches
// EcSigner's private key), records what it read, and drops the link.
package com.ralvelor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SmartLockStandIn {
    /** The demo public key: the uncompressed P-256 point 04 || X || Y. */
    public static final String DEMO_PUBLIC_KEY =
            "049f67225419973e6a2c503f61ada7ecac2b8baaaca82922ff19bf60469fd75c20"
            + "0288e36abf3f44d2b14071f2484ab4cff643006697cf03b841fb39a4ff2877a9";

    private static final int signatureLength = 64;
    /** The lock reads the token in slices of this many bytes. */
    private static final int sliceLength = 32;
    /** Lengths of the token kinds: pass and time tokens, configuration tokens. */
    private static final int[] tokenLengths = {79, 66};
    private static final byte[] select = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01};
    private static final UUID notificationDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Disconnection initiated by the remote side. */
    private static final int remoteDisconnect = 19;

    private final String name;
    private final UUID serviceUuid;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<byte[]> tokens = new ArrayList<>();
    private final List<Boolean> verified = new ArrayList<>();
    private BluetoothGatt gatt;
    private ByteArrayOutputStream incoming;
    private int incomingLength;
    private ByteArrayOutputStream token;

    public SmartLockStandIn(String name, String address, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received(value);
                return super.setValue(value);
            }
        };
        notifyCharacteristic = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(notificationDescriptor,
                BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    handler.post(() -> startReading());
                }
                return super.setValue(value);
            }
        });
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
    }

    /** Sends one advertisement to every scan that is running. */
    public void advertise() {
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits()).array();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advertisement = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length);
        advertisement.put(new byte[] {0x02, 0x01, 0x06, 0x11, 0x07}).put(uuid)
                .put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -50, 0L);
        // Every running scan gets the advertisement as an all-matches result with a fixed RSSI and
        // timestamp, whatever filters and callback type it asked for, unlike Android's scanner,
        // which applies them.
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The link to the app while one stands. */
    public BluetoothGatt getConnection() {
        return gatt;
    }

    /** The tokens read so far, in order. */
    public List<byte[]> getTokens() {
        return tokens;
    }

    /** For each token read, whether its signature verified. */
    public List<Boolean> getVerified() {
        return verified;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void startReading() {
        token = new ByteArrayOutputStream();
        send(select);
    }

    /** Sends a command as notifications: [length, header, up to 18 bytes], then [header, up to 19 bytes]. */
    private void send(byte[] command) {
        int packets = command.length <= 18 ? 1 : 1 + (command.length - 18 + 18) / 19;
        int offset = 0;
        for (int number = 1; number <= packets; number++) {
            int size = Math.min(command.length - offset, number == 1 ? 18 : 19);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            if (number == 1) {
                packet.write(command.length);
            }
            packet.write((number << 4) | packets);
            packet.write(command, offset, size);
            offset += size;
            notifyCharacteristic.setValue(packet.toByteArray());
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic);
        }
    }

    /** Reassembles the app's writes: [length, header, data], then [header, data]. */
    private void received(byte[] packet) {
        if (incoming == null) {
            incomingLength = packet[0] & 0xFF;
            incoming = new ByteArrayOutputStream();
            incoming.write(packet, 2, packet.length - 2);
        } else {
            incoming.write(packet, 1, packet.length - 1);
        }
        if (incoming.size() >= incomingLength) {
            byte[] response = Arrays.copyOf(incoming.toByteArray(), incomingLength);
            incoming = null;
            handler.post(() -> answered(response));
        }
    }

    private void answered(byte[] response) {
        boolean ok = response.length >= 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0;
        if (ok && response.length > 3) {
            token.write(response, 0, response.length - 2);
        }
        if (ok && token.size() < tokenLengths[0]) {
            send(new byte[] {0x00, (byte) 0xB0, 0x00, (byte) token.size(), sliceLength});
            return;
        }
        finish(token.toByteArray());
    }

    private void finish(byte[] read) {
        byte[] found = read;
        boolean valid = false;
        for (int length : tokenLengths) {
            if (read.length >= length && verifyToken(Arrays.copyOf(read, length))) {
                found = Arrays.copyOf(read, length);
                valid = true;
                break;
            }
        }
        tokens.add(found);
        verified.add(valid);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, remoteDisconnect, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * @return true if the token's last 64 bytes are a valid signature (raw r || s, ECDSA with
     * SHA-256) of the bytes before them under the demo public key
     */
    public static boolean verifyToken(byte[] token) {
        if (token == null || token.length <= signatureLength) {
            return false;
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECPoint point = new ECPoint(new BigInteger(DEMO_PUBLIC_KEY.substring(2, 66), 16),
                    new BigInteger(DEMO_PUBLIC_KEY.substring(66), 16));
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            int split = token.length - signatureLength;
            verifier.update(token, 0, split);
            return verifier.verify(derOf(Arrays.copyOfRange(token, split, token.length)));
        } catch (Exception e) {
            return false;
        }
    }

    /** DER SEQUENCE of the two INTEGERs r and s. */
    private static byte[] derOf(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }
}
