package com.sx.sxtrainer.util.constants;

import com.sx.sxtrainer.util.ble.BleUuids;

import java.util.UUID;

/**
 * The firmware loader's services and characteristics: the page ones sit in the info service, the
 * control commands go through the settings characteristic of the data service.
 */
public interface FirmwareConstants {
    UUID FIRMWARE_SERVICE = BleUuids.INFO_SERVICE_UUID;
    UUID FIRMWARE_PAGESTATE_CHARACTERISTIC = BleUuids.PAGE_STATE_CHARACTERISTIC_UUID;
    UUID FIRMWARE_PAGENUMBER_CHARACTERISTIC = BleUuids.PAGE_NUMBER_CHARACTERISTIC_UUID;
    UUID FIRMWARE_DATA_CHARACTERISTIC = BleUuids.FIRMWARE_DATA_CHARACTERISTIC_UUID;
    UUID CONTROL_SERVICE = BleUuids.SETTINGS_SERVICE_UUID;
    UUID FIRMWARE_CONTROL_CHARACTERISTIC = BleUuids.SETTINGS_CHARACTERISTIC_UUID;
    UUID CCC_DESCRIPTOR_UUID = BleUuids.CLIENT_CONFIG_DESCRIPTOR_UUID;
}
