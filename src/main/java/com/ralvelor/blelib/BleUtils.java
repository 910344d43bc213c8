package com.ralvelor.blelib;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.ralvelor.bytes.ArgumentChecks;
import com.ralvelor.blelib.error.BleErrorEnum;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers shared by the scan callbacks and the packet sender: nibble packing, scan-record parsing,
 * expiry of scanned devices and splitting a payload into packets of at most 20 bytes.
 */
class BleUtils {

    static byte highNibble(final byte b) {
        // The mask is needed because >> on a negative byte sign-extends, so 0xF3 shifts to 0xFF
        // and is masked to 0x0F.
        return (byte) ((b >> 4) & 0x0F);
    }

    static byte lowNibble(final byte b){
        return (byte) (b & 0x0F);
    }


    /**
     * Packs currentID into the high nibble and total into the low nibble, so currentID 2 and total
     * 3 give 0x23. The masks drop any bits above 15.
     */
    static byte packHeader(final byte currentID, final byte total){
        if (currentID < 0x01 && currentID > 0x0F){
            throw new InvalidParameterException("Current ID must be between 0 and 15");
        }
        if (total < 0x01 && total > 0x0F){
            throw new InvalidParameterException("Total must be between 0 and 15");
        }
        byte result = 0x0;
        result |= ((byte) (currentID << 4)) & 0xf0;
        result |= total & 0x0F;
        return result;
    }

    static Intent buildDeviceIntent(final String action, final BluetoothDevice device, final int rssi){
        final Intent deviceIntent = new Intent(action);
        // Each intent carries a new BleDevice stamped with the time of this call.
        deviceIntent.putExtra("bleDevice",
                new BleDevice(device.getName(), device.getAddress(), rssi, new Date()));
        return deviceIntent;
    }



    static ArrayList<BleDevice> toDeviceList(final Map<String, ScannedDevice> toConvert) {
        ArrayList<BleDevice> result = new ArrayList<>();
        // The list follows the iteration order of the map's values.
        for (ScannedDevice device : toConvert.values()) {
            result.add(new BleDevice(device.getDevice().getName(),
                                        device.getDevice().getAddress(),
                                        device.getRssi(),
                                        device.getLastSeen()));
        }
        return result;
    }

    static List<UUID> parseServiceUuids(final byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        int offset = 0;

        // Walks the advertising data as length, type, data structures, where the length counts the
        // type byte but not itself.
        while (offset < (scanRecord.length - 2)) {
            int len = scanRecord[offset++] & 0xFF;
            // A zero length marks the padding after the last structure.
            if (len == 0)
                break;

            int type = scanRecord[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (len > 1 && offset + 1 < scanRecord.length) {
                        int uuid16 = scanRecord[offset++] & 0xFF;
                        // The 16-bit UUID is stored little-endian, so bytes 0x0D 0x18 give 0x180D,
                        // which is expanded with the Bluetooth base UUID to
                        // 0000180d-0000-1000-8000-00805f9b34fb.
                        uuid16 += ((scanRecord[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        // offset++ inside the wrap call plus offset += 15 in finally advance
                        // exactly 16 bytes per UUID, even when wrap throws because fewer than 16
                        // bytes remain.
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(scanRecord, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            // In little-endian order the first eight bytes are the low 64 bits of
                            // the UUID, so the first long read is passed as the least significant
                            // half.
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            // Truncated record: skip this UUID.
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // Skips the data of every other structure type, using len - 1 because the type
                    // byte was already consumed.
                    offset += (len - 1);
                    break;
            }
        }

        return uuids;
    }


    // Internal methods


    static void checkNotNull(final Object toCheck, final int id) throws BleException {
        if (toCheck == null) {
            // An id with no matching constant yields UNKNOWN.
            final BleErrorEnum errorEnum = BleErrorEnum.fromCode(id);
            throw new BleException(errorEnum);
        }
    }

    /**
     * Removes every entry whose last-seen time plus the timeout lies before the given time.
     *
     * @return true if at least one entry was removed
     */
    static synchronized boolean removeExpired(final Date now, final Map<String, ScannedDevice> map,
                                              final int timeout) {
        // Synchronized on the BleUtils class, so it only serializes calls to this method. Timeout
        // is in milliseconds and compared strictly: with lastSeen 1000 and timeout 5000 the entry
        // stays at now 6000 and is dropped at 6001.
        boolean changed = false;
        final List<String> toRemove = new ArrayList<>();

        for (String key : map.keySet()) {
            final ScannedDevice device = map.get(key);
            if (device.getLastSeen().getTime() + timeout < now.getTime()) {
                toRemove.add(key);
                changed = true;
            }
        }

        // Removed after the loop so the map is not modified while iterating over it
        for (String key: toRemove) {
            map.remove(key);
        }

        return changed;
    }


    /**
     * The following is a helper to break the payload up into packets.
     *
     * @param payload The payload to split.
     * @return A list of packets, each with its header.
     */
    static List<byte[]> splitPayload(final byte[] payload) {
        // The first packet is [total length][header 1/total][up to 18 bytes] and each later one is
        // [header id/total][up to 19 bytes], so no packet exceeds 20 bytes.
        final List<byte[]> result = new ArrayList<>();
        ArgumentChecks.requireNonEmpty(payload, "Payload");

        int numPackets;
        int leftOver = 0;

        // The first packet carries up to 18 payload bytes, every following packet up to 19.
        final int LEN_BYTES_IN_FIRST = 18;

        final int LEN_BYTES_IN_NEXT = 19;

        // 255 is the most the single length byte holds, and it needs 14 packets, which fits the
        // 4-bit total in the header. (byte) 255 reads as -1 signed but keeps the bits 0xFF.
        if (payload.length > 255) {
            throw new IllegalArgumentException(
                    String.format("The payload provided is too long. Max: 255 currently '%s'",
                            payload.length));
        }

        if (payload.length <= LEN_BYTES_IN_FIRST) {
            numPackets = 1;
            leftOver = payload.length;
        } else {
            // For 40 bytes: remain 22, middle 1, leftOver 3, giving 3 packets of 18, 19 and 3
            // payload bytes.
            final int remain = payload.length - LEN_BYTES_IN_FIRST;
            final int middle = remain / LEN_BYTES_IN_NEXT;
            leftOver = remain % LEN_BYTES_IN_NEXT;
            numPackets = middle + 1;
            if (leftOver > 0) {
                numPackets++;
            }
        }

        if (numPackets == 1) {
            // With a single packet leftOver equals the full payload length, so it becomes the
            // length byte.
            final byte[] first = buildFirstPacket((byte) leftOver,(byte) 1, payload);
            result.add(first);
        } else {
            final byte[] onlyTheFirst = new byte[LEN_BYTES_IN_FIRST];

            System.arraycopy(payload, 0, onlyTheFirst, 0, onlyTheFirst.length);

            // The length byte carries the whole payload length, not the 18 bytes in this packet.
            final byte[] first = buildFirstPacket((byte) payload.length,(byte) numPackets, onlyTheFirst);
            result.add(first);

            int x;  // The increment between chunks
            for (x = 1; x < numPackets - 1; ++x) {
                final byte[] nextPayload = new byte[LEN_BYTES_IN_NEXT];
                // Packet x + 1 starts after the first 18 bytes and x - 1 full middle packets, so x
                // = 1 starts at offset 18.
                final int offset = LEN_BYTES_IN_FIRST + (x - 1) * LEN_BYTES_IN_NEXT;

                // Copy into the next payload
                System.arraycopy(payload, offset, nextPayload, 0, nextPayload.length);

                final byte[] next = buildNextPacket((byte) numPackets, (byte) (x + 1), nextPayload);
                result.add(next);
            }

            // Compute offset for the last entry of the array. Breaking out the statements to make
            // access to the indexes more obvious.

            // End of array
            final int offset  = LEN_BYTES_IN_FIRST;
            // After the loop x equals numPackets - 1, so this is where the last chunk starts and x
            // + 1 is its id. For 37 bytes the loop never runs, x stays 1, and the last packet
            // takes 19 bytes from offset 18.
            final int offset2 = (x - 1) * LEN_BYTES_IN_NEXT;
            final int topOfIt = offset + offset2;

            final byte[] remainingPayload;
            // leftOver 0 means the payload ends exactly on a full last packet.
            if (leftOver == 0) {
                remainingPayload = new byte[LEN_BYTES_IN_NEXT];
                System.arraycopy(payload, topOfIt, remainingPayload, 0, remainingPayload.length);
            } else {
                remainingPayload = new byte[leftOver];
                System.arraycopy(payload, topOfIt, remainingPayload, 0, remainingPayload.length);
            }

            final byte[] nextPayload = buildNextPacket((byte) numPackets, (byte) (x + 1), remainingPayload);
            result.add(nextPayload);

        }

        return result;
    }

    /**
     * Constructor of first packet. Payload and length length MUST be specified. The current ID
     * is set to 1
     *
     * @param payloadLength
     *            the length of the entire payload ( using multiple packets if necessary)
     * @param total
     *            the number of packets used as part of the sending
     * @param payload
     *            the payload of the first packet
     */
    private static byte[] buildFirstPacket(final byte payloadLength, final byte total,
                                             final byte[] payload) {
        ArgumentChecks.requireNonEmpty(payload, "PayLoad");
        if (payload.length > 18) {
            throw new InvalidParameterException("Payload is to too long for first package");
        }

        final byte[] result = new byte[payload.length + 2];

        result[0] = payloadLength;
        result[1] = BleUtils.packHeader((byte) 1, total);
        System.arraycopy(payload, 0, result, 2, payload.length);

        return result;
    }

    /**
     * Constructor of next packet. The header holds the current ID and the total number of
     * packets, followed by the payload.
     *
     * @param total
     *            the number of packets required to transmit the payload
     * @param currentID
     *            the current sequence
     * @param payload
     *            the actual payload
     */
    private static byte[] buildNextPacket(final byte total, final byte currentID, final byte[] payload) {
        ArgumentChecks.requireNonEmpty(payload, "PayLoad");
        if (payload.length > 19) {
            throw new InvalidParameterException("Payload is to too long for NON-first package");
        }

        final byte[] result = new byte[payload.length + 1];
        result[0] = BleUtils.packHeader(currentID, total);
        System.arraycopy(payload, 0, result, 1, payload.length);

        return result;
    }
}
