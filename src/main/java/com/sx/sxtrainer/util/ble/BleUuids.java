/*
 * Collects the fixed BLE identifiers that the app uses to find the device's services and
 * characteristics, its notification descriptor, and a command sequence. Everything here is an
 * implicitly static, final interface constant.
 */
package com.sx.sxtrainer.util.ble;

import java.util.UUID;

/**
 * BLE UUIDs and constants used for the device connection.
 */
public interface BleUuids {
    /**
     * Holds the fully qualified name of this interface, which can serve as a log tag.
     */
    String CLASS_NAME = BleUuids.class.getName();

    /** Client characteristic configuration descriptor UUID. */
    UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Stored as ints, so values above 0x7F such as 0xE1 need no cast to byte.
     */
    int[] INIT_COMMAND = {0x02, 0x81, 0xE1, 0x00};

    // Device-specific 128-bit UUIDs.
    UUID DATA_SERVICE_UUID = UUID.fromString("01366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID CURRENT_CHARACTERISTIC_UUID = UUID.fromString("03366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID BATTERY_CHARACTERISTIC_UUID = UUID.fromString("02366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("0b366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID HARDWARE_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0c366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID INFO_SERVICE_UUID = UUID.fromString("04366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID PAGE_STATE_CHARACTERISTIC_UUID = UUID.fromString("05366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID PAGE_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("06366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    UUID FIRMWARE_DATA_CHARACTERISTIC_UUID = UUID.fromString("07366e80-cf3a-11e1-9ab4-0002a5d5c51b");
    /** The settings characteristic sits in the data service. */
    UUID SETTINGS_SERVICE_UUID = DATA_SERVICE_UUID;
    /**
     * Holds the same value as CLIENT_CONFIG_UUID, so either name finds the descriptor.
     */
    UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
