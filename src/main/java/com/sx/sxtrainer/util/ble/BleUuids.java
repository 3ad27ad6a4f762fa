package com.sx.sxtrainer.util.ble;

import java.util.UUID;

/**
 * BLE UUIDs and constants used for the device connection.
 */
public interface BleUuids {
    String CLASS_NAME = BleUuids.class.getName();

    /** Client characteristic configuration descriptor UUID. */
    UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Held as ints so 0x81 and 0xE1 need no cast. Narrowing each one to a byte keeps its low 8
     * bits.
     */
    int[] INIT_COMMAND = {0x02, 0x81, 0xE1, 0x00};

    // Device-specific 128-bit UUIDs.
    UUID UUID_01366E80 = UUID.fromString("01366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_03366E80 = UUID.fromString("03366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_02366E80 = UUID.fromString("02366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_0B366E80 = UUID.fromString("0b366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_0C366E80 = UUID.fromString("0c366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_04366E80 = UUID.fromString("04366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_05366E80 = UUID.fromString("05366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_06366E80 = UUID.fromString("06366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID UUID_07366E80 = UUID.fromString("07366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    /**
     * Same value as CLIENT_CONFIG_UUID.
     */
    UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
