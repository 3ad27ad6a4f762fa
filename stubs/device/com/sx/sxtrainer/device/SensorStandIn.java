// Stand-in for the trainer's sensor, a Bluetooth LE pressure device named "EMG" (there is no device
// on this machine). It plays the device through Robolectric's Bluetooth shadows: an enabled adapter,
// a remote device "EMG", and for every GATT client the app opens on it: the data service (CURRENT,
// BATTERY, SETTINGS, each notifying with a client-config descriptor) and the info service
// (HARDWARE_VERSION), named by BleUuids. While it is on and no client is connected it advertises:
// every active LE scan hears it about once a second. A SETTINGS write starting with 1 or 3 (the
// loader commands) restarts it as "LOADER" a moment later: the link drops and the next client finds
// the info service with PAGE_STATE (notifying), PAGE_NUMBER and FIRMWARE_DATA; the end-of-update
// page number (0xFF) brings it back as "EMG" running the new firmware (UPDATED_VERSION).
// Everything the device sends reaches the app's GATT callback later on the main looper, as a radio
// link would, so a test or launcher advances the main looper (ShadowLooper idle/idleFor). It uses
// Robolectric's API, so it is compiled with the tests.
package com.sx.sxtrainer.device;

import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sx.sxtrainer.util.ble.BleUuids;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SensorStandIn {
    public static final String NAME = "EMG";
    public static final String ADDRESS = "00:11:22:AA:BB:01";
    /** The hardware model the app looks for in the hardware-version value. */
    public static final String MODEL = "EMG_M_200";
    /** Firmware pages are 516 bytes; a data write shorter than 18 bytes also ends a page. */
    public static final int PAGE_SIZE = 516;
    public static final int CHUNK_SIZE = 18;
    /** The version the firmware image carries (the app's asset out_hw_EMG_M_200_fw1703020). */
    public static final int UPDATED_VERSION = 1703020;
    public static final String LOADER_NAME = "LOADER";
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final long RESTART_MS = 200;

    private static final byte PAGE_ACCEPTED = 1;
    private static final byte PAGE_REFUSED = 2;

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private BluetoothDevice device;

    private int firmwareVersion = 1703019;
    private boolean refusePages = false;
    private int refusedPage = -1;
    private boolean loader = false;
    private volatile boolean on = true;
    private ScanResult advertisement;
    private BluetoothLeScanner scanner;
    private int currentPage = 0;
    private boolean updateEnded = false;
    private final ByteArrayOutputStream pageBuffer = new ByteArrayOutputStream();
    private final ByteArrayOutputStream acceptedFirmware = new ByteArrayOutputStream();
    private final List<Integer> dataChunkSizes = new ArrayList<>();
    private final Map<UUID, byte[]> lastWrites = new HashMap<>();

    /**
     * Turns the adapter on and makes the device known: the remote device "EMG" at ADDRESS (the
     * adapter hands out this same instance for the address), switched on and advertising.
     */
    public BluetoothDevice attach(Context context) {
        BluetoothAdapter adapter =
                ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        advertisement = new ScanResult(device, null, -50, 0L);
        scanner = adapter.getBluetoothLeScanner();
        radio.postDelayed(advertising, ADVERTISING_INTERVAL_MS);
        return device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The firmware version in the hardware-version value (1703019 by default: no update asked). */
    public synchronized void setFirmwareVersion(int version) {
        firmwareVersion = version;
    }

    /** When set, every firmware page is answered with a refusing page state. */
    public synchronized void refusePages(boolean refuse) {
        refusePages = refuse;
    }

    /** Only this page number (as written to PAGE_NUMBER, from 1) is answered with a refusing page state. */
    public synchronized void refusePage(int page) {
        refusedPage = page;
    }

    /** A CURRENT notification: level x 16 as a little-endian int16. */
    public void sendLevel(int level) {
        short raw = (short) (level * 16);
        notifyAll(BleUuids.CURRENT_CHARACTERISTIC_UUID,
                ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(raw).array());
    }

    /** A BATTERY notification: one byte. */
    public void sendBattery(int percent) {
        notifyAll(BleUuids.BATTERY_CHARACTERISTIC_UUID, new byte[] {(byte) percent});
    }

    /** Whether an open client has enabled notifications of this characteristic. */
    public boolean isSubscribed(UUID characteristic) {
        for (Link link : links)
            if (link.isOpen() && link.subscribed.contains(characteristic))
                return true;
        return false;
    }

    /** The pages the device accepted, in order. */
    public synchronized byte[] acceptedFirmware() {
        return acceptedFirmware.toByteArray();
    }

    /** The length of every FIRMWARE_DATA write received. */
    public synchronized List<Integer> dataChunkSizes() {
        return new ArrayList<>(dataChunkSizes);
    }

    /** Whether the end-of-update page number (0xFF) was written. */
    public synchronized boolean updateEnded() {
        return updateEnded;
    }

    /** The last value written to a characteristic, or null. */
    public synchronized byte[] lastWrite(UUID characteristic) {
        return lastWrites.get(characteristic);
    }

    /** Switched off: its links drop, it stops advertising and takes no connection. */
    public void switchOff() {
        on = false;
        disconnect();
    }

    /** Switched on again: it advertises and takes connections. */
    public void switchOn() {
        on = true;
    }

    /** Ends the connection of every open client, as when the link is lost. */
    public void disconnect() {
        for (final Link link : links) {
            deliver(link, new Runnable() {
                @Override
                public void run() {
                    link.app.onConnectionStateChange(link.gatt, BluetoothGatt.GATT_SUCCESS,
                            BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
        links.clear();
    }

    // ---- the device side ----

    /** A client was opened by connectGatt: give it the services and connect it a moment later. */
    private void onNewGatt(final BluetoothGatt gatt) {
        if (!on)
            return;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        final Link link = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(link);
        boolean inLoader;
        synchronized (this) {
            inLoader = loader;
        }
        if (inLoader) {
            shadow.addDiscoverableService(service(BleUuids.INFO_SERVICE_UUID, link,
                    characteristic(BleUuids.PAGE_STATE_CHARACTERISTIC_UUID, props(true, true, false), true),
                    characteristic(BleUuids.PAGE_NUMBER_CHARACTERISTIC_UUID, props(true, false, true), false),
                    characteristic(BleUuids.FIRMWARE_DATA_CHARACTERISTIC_UUID, props(false, false, true), false)));
        } else {
            shadow.addDiscoverableService(service(BleUuids.DATA_SERVICE_UUID, link,
                    characteristic(BleUuids.CURRENT_CHARACTERISTIC_UUID, props(true, true, false), true),
                    characteristic(BleUuids.BATTERY_CHARACTERISTIC_UUID, props(true, true, false), true),
                    characteristic(BleUuids.SETTINGS_CHARACTERISTIC_UUID, props(true, true, true), true)));
            shadow.addDiscoverableService(service(BleUuids.INFO_SERVICE_UUID, link,
                    characteristic(BleUuids.HARDWARE_VERSION_CHARACTERISTIC_UUID, props(true, false, false), false)));
        }
        links.add(link);
        // The shadow marks the client connected and reports it to the link, which passes it on.
        shadow.notifyConnection(ADDRESS);
    }

    private BluetoothGattService service(UUID uuid, Link link, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
            // The shadow answers a read only when the value is set, so readable ones hold one.
            characteristic.setValue(readValue(characteristic.getUuid()));
            if (characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_UUID) != null)
                link.shadow.allowCharacteristicNotification(characteristic);
        }
        return service;
    }

    private static int props(boolean read, boolean notify, boolean write) {
        return (read ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0)
                | (write ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean clientConfig) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (clientConfig)
            characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** What a read of the characteristic returns, or null for ones that are not read. */
    private synchronized byte[] readValue(UUID uuid) {
        if (uuid.equals(BleUuids.HARDWARE_VERSION_CHARACTERISTIC_UUID)) {
            // 5 header bytes, the version as a little-endian int at bytes 5..8, then the model.
            byte[] model = MODEL.getBytes(StandardCharsets.US_ASCII);
            return ByteBuffer.allocate(9 + model.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put("HW01 ".getBytes(StandardCharsets.US_ASCII)).putInt(firmwareVersion).put(model).array();
        }
        if (uuid.equals(BleUuids.PAGE_NUMBER_CHARACTERISTIC_UUID))
            return new byte[] {0};
        if (uuid.equals(BleUuids.BATTERY_CHARACTERISTIC_UUID))
            return new byte[] {100};
        return null;
    }

    /** A write reached the device; returns the page-state reply it sends, or null. */
    private synchronized byte[] onWrite(UUID uuid, byte[] value) {
        lastWrites.put(uuid, value);
        if (uuid.equals(BleUuids.PAGE_NUMBER_CHARACTERISTIC_UUID) && value.length > 0) {
            int page = value[0] & 0xFF;
            if (page == 0xFF) {
                updateEnded = true;
                firmwareVersion = UPDATED_VERSION;
                loader = false;
                shadowOf(device).setName(NAME);
            } else {
                currentPage = page;
                pageBuffer.reset();
            }
        } else if (uuid.equals(BleUuids.FIRMWARE_DATA_CHARACTERISTIC_UUID)) {
            dataChunkSizes.add(value.length);
            pageBuffer.write(value, 0, value.length);
            if (pageBuffer.size() >= PAGE_SIZE || value.length < CHUNK_SIZE) {
                boolean refused = refusePages || currentPage == refusedPage;
                byte state = refused ? PAGE_REFUSED : PAGE_ACCEPTED;
                if (!refused)
                    acceptedFirmware.write(pageBuffer.toByteArray(), 0, pageBuffer.size());
                pageBuffer.reset();
                return new byte[] {(byte) currentPage, state};
            }
        }
        return null;
    }

    /** The loader command: a moment after its answer the device restarts as LOADER, and its links drop. */
    private void restartIntoLoader() {
        radio.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (SensorStandIn.this) {
                    loader = true;
                }
                shadowOf(device).setName(LOADER_NAME);
                disconnect();
            }
        }, RESTART_MS);
    }

    private static boolean isLoaderCommand(UUID uuid, byte[] value) {
        return uuid.equals(BleUuids.SETTINGS_CHARACTERISTIC_UUID) && value.length > 0
                && (value[0] == 1 || value[0] == 3);
    }

    /** Advertising: while no client is connected, every active LE scan hears the device. */
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (on && !isConnected()) {
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
            radio.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private boolean isConnected() {
        for (Link link : links)
            if (link.isOpen())
                return true;
        return false;
    }

    private void notifyAll(UUID uuid, byte[] value) {
        for (Link link : links)
            link.notify(uuid, value);
    }

    private void deliver(final Link link, final Runnable event) {
        radio.post(new Runnable() {
            @Override
            public void run() {
                // A closed client gets no more callbacks.
                if (link.isOpen())
                    event.run();
            }
        });
    }

    /**
     * Sits between the shadow and the app's callback of one client: the shadow reports each
     * request of the app here at once; the device takes it and the answer reaches the app later.
     */
    @SuppressWarnings("deprecation")
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Set<UUID> subscribed = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
        }

        boolean isOpen() {
            return !shadow.isClosed();
        }

        void notify(final UUID uuid, final byte[] value) {
            if (!subscribed.contains(uuid))
                return;
            for (BluetoothGattService service : gatt.getServices()) {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null) {
                    deliver(this, new Runnable() {
                        @Override
                        public void run() {
                            characteristic.setValue(value);
                            app.onCharacteristicChanged(gatt, characteristic);
                        }
                    });
                }
            }
        }

        /**
         * The connect, and a disconnect the app starts (the shadow reports it at once): passed on
         * later. After a disconnect the client gets no more notifications, and the device
         * advertises and takes the next client.
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !links.remove(this))
                return;
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = readValue(c.getUuid());
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    c.setValue(value);
                    app.onCharacteristicRead(g, c, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            // Copied now: the app may reuse the array it wrote from.
            byte[] value = c.getValue() == null ? new byte[0] : Arrays.copyOf(c.getValue(), c.getValue().length);
            byte[] pageState = onWrite(c.getUuid(), value);
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            if (pageState != null) {
                notify(BleUuids.PAGE_STATE_CHARACTERISTIC_UUID, pageState);
            }
            if (isLoaderCommand(c.getUuid(), value))
                restartIntoLoader();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
                subscribed.remove(uuid);
            else
                subscribed.add(uuid);
            deliver(this, new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, d, status);
                }
            });
        }
    }
}
