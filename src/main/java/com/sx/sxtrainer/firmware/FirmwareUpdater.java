package com.sx.sxtrainer.firmware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import com.sx.sxtrainer.util.constants.FirmwareConstants;
import com.sx.sxtrainer.logging.Logger;
import com.sx.sxtrainer.settings.AppSettings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the page transfer on the AsyncTask thread. GATT callbacks arrive on other threads and wake
 * it through firmwareStream's monitor, and every await flag changes only under that lock.
 */
public class FirmwareUpdater extends AsyncTask<Void, Integer, Void>
{
    private static final String TAG = FirmwareUpdater.class.getName();
    /**
     * Pages are numbered from 1. pageIndex == totalPages at the end is the success value passed to
     * onFinished.
     */
    private int pageIndex = 1;
    private int totalPages = 0;
    private boolean disconnected = false;
    private boolean servicesDiscovered = false;
    private boolean awaitingDescriptor;
    private int writeStatus;
    private boolean awaitingCharacteristic;
    private boolean awaitingNotify;
    /**
     * Set from byte 1 of each page-state notification. 1 means the page was accepted.
     */
    private int pageState;
    private byte[] firmwareBuffer;
    private byte[] chunkBuffer;
    private InputStream firmwareStream;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic pageStateCharacteristic;
    private BluetoothGattCharacteristic pageCharacteristic;
    private UpdateListener listener;
    private BluetoothGattCallback gattCallback;
    private final Context context;
    private BluetoothDevice device;
    /**
     * reconnectAttempts and restartCount each allow at most 2 retries in onConnectionStateChange.
     */
    private int reconnectAttempts = 0;
    private boolean reconnecting = false;
    private boolean restartRequested = false;
    /**
     * Set by the disconnect callback when it hands a restart to the update thread.
     */
    private boolean restartPending = false;
    private int restartCount = 0;
    private AppSettings settings;

    /**
     * Callback interface for invoking code when update is happening
     */
    public interface UpdateListener
    {
        void onPageProgress(int doneCount);

        void onFinished(boolean success);

        void onTotalPages(int totalPages);
    }

    public FirmwareUpdater(BluetoothDevice device, Context context, UpdateListener listener)
    {
        this.device = device;
        this.context = context;
        this.listener = listener;
        this.settings = new AppSettings(context);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return updateInBackground(params);
    }


    @Override
    protected void onPostExecute(Void result)
    {
        onUpdateFinished(result);
    }

    @Override
    protected void onCancelled()
    {
        cleanup();
        listener.onFinished(pageIndex == totalPages);
        super.onCancelled();
    }

    @Override
    protected void onCancelled(Void result)
    {
        onUpdateCancelled(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        onUpdateProgress(values);
    }

    protected Void updateInBackground(Void... params)
    {
        return transferPages();
    }

    protected void onUpdateCancelled(Void result)
    {
        cleanup();
        listener.onFinished(pageIndex == totalPages);
        super.onCancelled();
    }

    protected void onUpdateProgress(Integer... values)
    {
        // Once the final page is reported, a later disconnect is no longer handled as a reconnect
        // or a restart.
        if (values[0] == totalPages)
        {
            restartRequested = false;
            reconnecting = false;
        }
        listener.onPageProgress(values[0]);
    }

    protected void onUpdateFinished(Void result)
    {
        cleanup();
        listener.onFinished(pageIndex == totalPages);
    }

    /**
     * Transfers firmware to the device page-by-page
     */
    private Void transferPages()
    {
        if (!startUpdate())
        {
            return null;
        }

        pageIndex = 1;

        while (!isCancelled())
        {
            // Returns up to 516 bytes, 0 at end of stream, or -1 on read error.
            int bytesRead = readFirmwareChunk();

            /* Check read */
            if (bytesRead < 0)
            {
                return null;
            }

            try
            {
                if (bytesRead == 0)
                {
                    // An empty read means every page is sent. pageIndex is set to totalPages so
                    // the finish callback reports success.
                    writeLastPage();
                    pageIndex = totalPages;

                    return null;
                }

                writePage(bytesRead);
                publishProgress(pageIndex);
                pageIndex++;

            } catch (IOException e)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                Log.w(TAG, "", e);
                // A restart runs the whole transfer again from page 1 on this thread, after the old
                // connection and stream are closed.
                if (restartPending)
                {
                    restartPending = false;
                    cleanup();
                    return transferPages();
                }
                // A failed page is no success, even when it is the last one.
                pageIndex = 0;
                return null;
            }
        }
        return null;
    }

    /**
     * Starts firmware update. First checks if the chip is ready to receive updates and then switches to bootloader mode
     * if necessary
     *
     * @return true if the update can start
     */
    private boolean startUpdate()
    {
        boolean success = false;

        /* Open firmware file as stream */
        try
        {
            AssetFileDescriptor fd;
            Logger.logFirmwareUpdate("FW_UPDATE ", "FW  out_hw_EMG_M_200_fw1703020.mp3", getClass().getSimpleName());
            // openFd works only on assets stored uncompressed in the APK.
            fd = context.getAssets().openFd("out_hw_EMG_M_200_fw1703020.mp3");
            firmwareStream = new BufferedInputStream(fd.createInputStream());
            long length = fd.getLength();
            // Example: a 10,000-byte file gives 19 full pages, plus a 196-byte remainder, for 20
            // pages.
            totalPages = (int) (length / 516);

            if ((length % 516) != 0)
            {
                /* Include incomplete last page */
                totalPages += 1;
            }
            listener.onTotalPages(totalPages);
        } catch (IOException e)
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "Firmware file open error", getClass().getSimpleName());
            Log.w(TAG, "Firmware file open error", e);
            return false;
        }

        // Buffers and callback are created once and reused when transferPages runs again after a
        // restart.
        if (firmwareBuffer == null)
        {
            // 516 must match the page size used for totalPages and in readFirmwareChunk, and 18
            // the chunk size in writePage.
            firmwareBuffer = new byte[516];
            chunkBuffer = new byte[18];
            gattCallback = new FirmwareGattCallback();
        }

        // Reset before connecting, because the callback sets these and the wait loops test them.
        servicesDiscovered = false;
        disconnected = false;

        /* Connect to GATT server */
        try
        {
            reconnecting = false;
            connectAndDiscover();

            if (!enterBootloader())
            {
                return false;
            }

            // Subscribes only after the bootloader check, so page-state notifications come from
            // the connection used for the transfer.
            if (!subscribe(pageStateCharacteristic))
            {
                return false;
            }

            success = true;

        } catch (IOException e)
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
            Log.w(TAG, "", e);
        }

        return success;
    }

    /**
     * Requests bluetooth connection and waits for result
     *
     * @throws IOException if disconnected or interrupted while waiting for connection
     */
    private void connectAndDiscover() throws IOException
    {
        // Drops any earlier connection and its cached services before a new connectGatt.
        closeGatt();

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Gets the device from the adapter again by address before each connection.
        device = bluetoothAdapter.getRemoteDevice(device.getAddress());

        Logger.logFirmwareUpdate("FW_UPDATE ", "connect()", getClass().getSimpleName());
        this.connect(device, gattCallback);

        // The loop guards against spurious wakeups. An interrupt is logged and the wait goes on.
        synchronized (firmwareStream)
        {
            while (!servicesDiscovered && !disconnected)
            {
                try
                {
                    firmwareStream.wait();
                } catch (InterruptedException e)
                {
                    Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                    Log.w(TAG, "", e);
                }
            }
        }

        // The callback sets disconnected in every case but a reconnect; a restart also sets
        // restartPending.
        if (disconnected)
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "Device disconnected", getClass().getSimpleName());
            throw new IOException("Device disconnected");
        }

        // getService returns nothing before discovery, so the lookup runs only after
        // onServicesDiscovered.
        discoverCharacteristics();
    }

    /**
     * Disconnects and closes the current GATT connection, if any
     */
    private void closeGatt()
    {
        logInfo("gatt != null " + (gatt != null));
        if (gatt != null)
        {
            gatt.disconnect();
            refreshGatt(gatt);
            gatt.close();
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * The connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     *
     * @param bluetoothDevice The remote device to be connected.
     */
    private void connect(BluetoothDevice bluetoothDevice, BluetoothGattCallback callback)
    {
        Logger.logFirmwareUpdate("FW_UPDATE ", "connect(BluetoothDevice bluetoothDevice) = " + bluetoothDevice.getAddress(), getClass().getSimpleName());

        gatt = bluetoothDevice.connectGatt(context, false, callback);
    }

    private void refreshGatt(BluetoothGatt gatt)
    {
        try
        {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null)
            {
                boolean success = (Boolean) refresh.invoke(gatt);
                logInfo("Refreshing result: " + success);
            }
        } catch (Exception e)
        {
            logInfo("An exception occurred while refreshing device " + e);
        }
    }

    private void logInfo(String msg)
    {
        Log.i("Esfer0", getClass().getSimpleName() + " " + msg);
    }

    private void discoverCharacteristics()
    {
        pageStateCharacteristic = findCharacteristic(FirmwareConstants.FIRMWARE_SERVICE, FirmwareConstants.FIRMWARE_PAGESTATE_CHARACTERISTIC);
        controlCharacteristic = findCharacteristic(FirmwareConstants.CONTROL_SERVICE, FirmwareConstants.FIRMWARE_CONTROL_CHARACTERISTIC);
        pageCharacteristic = findCharacteristic(FirmwareConstants.FIRMWARE_SERVICE, FirmwareConstants.FIRMWARE_PAGENUMBER_CHARACTERISTIC);
        dataCharacteristic = findCharacteristic(FirmwareConstants.FIRMWARE_SERVICE, FirmwareConstants.FIRMWARE_DATA_CHARACTERISTIC);

        Logger.logFirmwareUpdate("FW_UPDATE ", "\ndataCharacteristic = " + dataCharacteristic + "\n pageStateCharacteristic = " + pageStateCharacteristic
                , getClass().getSimpleName());

        // Page state is left out because it is only subscribed to, never written.
        BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[]{controlCharacteristic, dataCharacteristic, pageCharacteristic};
        for (BluetoothGattCharacteristic characteristic : characteristics)
        {
            if (characteristic != null)
            {
                // Write with response, so writeAndWait waits for onCharacteristicWrite.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        }
    }

    /**
     * Finds a GATT service
     *
     * @param uuid Service UUID
     * @return GATT service
     */
    private BluetoothGattService findService(UUID uuid)
    {
        if (gatt == null)
        {
            return null;
        }

        return gatt.getService(uuid);
    }

    /**
     * Finds a GATT characteristic from a service
     *
     * @param serviceUuid        Service UUID
     * @param characteristicUuid Characteristic UUID
     * @return GATT characteristic
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid)
    {
        if (gatt == null)
        {
            return null;
        }

        BluetoothGattService service = findService(serviceUuid);
        if (service == null)
        {
            return null;
        }

        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * Enables notifications from a GATT characteristic and subscribes to its changes
     *
     * @param characteristic Characteristic
     * @return true if the subscription succeeded
     * @throws IOException if disconnected or interrupted while waiting for subscription
     */
    private boolean subscribe(BluetoothGattCharacteristic characteristic) throws IOException
    {
        // Set before the descriptor write so an early onDescriptorWrite cannot be missed.
        awaitingDescriptor = true;

        if (!enableNotifications(characteristic))
        {
            return false;
        }

        synchronized (firmwareStream)
        {
            while (awaitingDescriptor && !disconnected)
            {
                try
                {
                    firmwareStream.wait();
                } catch (InterruptedException e)
                {
                    Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                    Log.w(TAG, "", e);
                }
            }
        }

        if (disconnected)
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "Device disconnected", getClass().getSimpleName());
            throw new IOException("Device disconnected");
        }
        return true;
    }

    /**
     * Enables notifications from a characteristic
     *
     * @param characteristic
     * @return true if the operation succeeded
     */
    public boolean enableNotifications(BluetoothGattCharacteristic characteristic)
    {
        // Fails if the CCC descriptor is absent. setValue changes only the local copy, and
        // writeDescriptor sends it.
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(FirmwareConstants.CCC_DESCRIPTOR_UUID);
        return (clientConfig != null)
                && gatt.setCharacteristicNotification(characteristic, true)
                && clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && gatt.writeDescriptor(clientConfig);
    }

    /**
     * Switches the chip into bootloader mode if it is not ready for the update
     *
     * @return true if the chip is ready for the update
     * @throws IOException if disconnected or interrupted while waiting for characteristic value
     */
    private boolean enterBootloader() throws IOException
    {
        // If not ready switch to bootloader mode
        if (!isReady())
        {
            byte[] payload;

            if (controlCharacteristic != null)
            {

                // Stored firmware values below 1702070 get a payload starting with 1. All others
                // get one starting with 3.
                if (settings.readInt("device_firmware") < 1702070)
                {
                    Logger.logFirmwareUpdate("FW_UPDATE ", "Send byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0}", getClass().getSimpleName());
                    payload =  new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0};
                }else {
                    Logger.logFirmwareUpdate("FW_UPDATE ", "Send byte[]{3, 0, 0, 0, 0, 0, 0, 0, 0}", getClass().getSimpleName());
                    payload =  new byte[] {3, 0, 0, 0, 0, 0, 0, 0, 0};
                }

                controlCharacteristic.setValue(payload);
                writeAndWait(controlCharacteristic);
            }else {
                return false;
            }

            // Only a disconnect ends this wait.
            synchronized (firmwareStream)
            {
                while (!disconnected)
                {
                    try
                    {
                        firmwareStream.wait();
                    } catch (InterruptedException e)
                    {
                        Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                        Log.w(TAG, "", e);
                    }
                }
            }

            servicesDiscovered = false;
            disconnected = false;
            // With reconnecting set, the disconnect callback reconnects up to twice, 3 s apart.
            reconnecting = true;

            connectAndDiscover();
            if (!isReady())
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "Failed to enter bootloader mode", getClass().getSimpleName());
                return false;
            }

            // While this is set, a failed write does not throw. A disconnect sets restartPending,
            // writePage throws, and the update thread runs the transfer again from page 1.
            restartRequested = true;
        }

        return true;
    }

    /**
     * Returns true if the chip is ready for the update process
     *
     * @return true if ready
     */
    private boolean isReady()
    {
        // Ready means all three update characteristics were found among the discovered services.
        return dataCharacteristic != null && pageCharacteristic != null && pageStateCharacteristic != null;
    }



    /**
     * Writes a page to the GATT device
     *
     * @param size Page size
     */
    private void writePage(int size) throws IOException
    {
        Log.v(TAG, String.format("Starting update of page %d", pageIndex));

        /* First update the page number */
        byte[] pageNumberValue = pageCharacteristic.getValue();
        // The value is read from the device once if no local copy exists. After that only byte 0
        // is changed.
        if (pageNumberValue == null)
        {
            readAndWait(pageCharacteristic);
            pageNumberValue = pageCharacteristic.getValue();
        }

        // The cast keeps the low 8 bits, so page 256 would be sent as 0.
        pageNumberValue[0] = (byte) pageIndex;
        writeAndWait(pageCharacteristic);
        pageState = 0;

        /* Content is written in chunks of 18 bytes */
        int modulo = size % 18;

        // The whole page is resent up to 3 times until the device reports state 1.
        for (int attempt = 0; attempt < 3 && pageState != 1; attempt++)
        {
            // Set before the chunks go out, so a notification that arrives during the writes still
            // counts.
            awaitingNotify = true;
            // Example: 516 bytes = 28 × 18 + 12, giving 29 writes, the last of 12 bytes.
            int loops = (size / 18) + ((modulo != 0) ? 1 : 0);

            for (int i = 0; i < loops; i++)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", String.format("Sending part %d", i + 1), getClass().getSimpleName());
                int chunk;
                if (i < (loops - 1) || modulo == 0)
                {
                    chunk = 18;
                } else
                {
                    chunk = modulo;
                }

                System.arraycopy(firmwareBuffer, i * 18, chunkBuffer, 0, chunk);
                dataCharacteristic.setValue(chunk == 18 ? chunkBuffer : Arrays.copyOf(chunkBuffer, chunk));
                writeAndWait(dataCharacteristic);
            }

            synchronized (firmwareStream)
            {
                while (awaitingNotify && !disconnected)
                {
                    try
                    {
                        firmwareStream.wait();
                    } catch (InterruptedException e)
                    {
                        Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                        Log.w(TAG, "", e);

                    }
                }
            }

            // With a restart requested, a disconnect is left to the callback rather than thrown
            // here, unless the callback hands the restart back to this thread.
            if (disconnected && (!restartRequested || restartPending))
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "Device disconnected 1", getClass().getSimpleName());
                throw new IOException("Device disconnected 1");
            }

            if (pageState != 1)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "\n" + String.format("Received page state %d for page %d. Retrying",
                        pageState, pageIndex), getClass().getSimpleName());
                Log.d(TAG, String.format("Received page state %d for page %d. Retrying",
                        pageState, pageIndex));
            }
        }

        if (pageState != 1)
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "Page write failed after a number of attempts", getClass().getSimpleName());
            throw new IOException("Page write failed after a number of attempts");
        }

        Logger.logFirmwareUpdate("FW_UPDATE ", String.format("Page %d is written", pageIndex), getClass().getSimpleName());
    }

    /**
     * Writes a characteristic to the GATT device and waits for the result
     *
     * @param characteristic Characteristic
     * @throws IOException if disconnected or interrupted while waiting for characteristic value
     */
    private void writeAndWait(BluetoothGattCharacteristic characteristic) throws IOException
    {
        // No need to wait for response if the write type is Write Command
        awaitingCharacteristic = (characteristic.getWriteType() & BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == 0;

        // If the write cannot be queued, it skips the wait and takes the failure path below.
        if (writeCharacteristic(characteristic))
        {
            synchronized (firmwareStream)
            {
                while (awaitingCharacteristic && !disconnected)
                {
                    try
                    {
                        firmwareStream.wait();
                    } catch (InterruptedException e)
                    {
                        Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                        Log.w(TAG, "", e);
                    }
                }
            }

            if (writeStatus != BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG, "Characteristic write error: " + writeStatus);
            }

            if (disconnected && !restartRequested)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "Device disconnected 2", getClass().getSimpleName());
                throw new IOException("Device disconnected 2");
            }

            if (writeStatus == BluetoothGatt.GATT_SUCCESS)
            {
                return;
            }
        }

        // Failed writes are ignored while a restart is requested.
        if(!restartRequested) {
            Logger.logFirmwareUpdate("FW_UPDATE ", "Writing characteristic failed ", getClass().getSimpleName());
            throw new IOException("Writing characteristic failed");
        }
    }

    /**
     * Writes a characteristic to the GATT device
     *
     * @param characteristic Characteristic
     * @return true if write succeeded
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads a characteristic from the GATT device and waits for the result
     *
     * @param characteristic Characteristic
     * @throws IOException if disconnected or interrupted while waiting for characteristic value
     */
    private void readAndWait(BluetoothGattCharacteristic characteristic) throws IOException
    {
        // Set before the read is issued, so an early answer still wakes this thread.
        awaitingCharacteristic = true;

        if (!readCharacteristic(characteristic))
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "Reading characteristic failed", getClass().getSimpleName());
            throw new IOException("Reading characteristic failed");
        }

        synchronized (firmwareStream)
        {
            while (awaitingCharacteristic && !disconnected)
            {
                try
                {
                    firmwareStream.wait();
                } catch (InterruptedException e)
                {
                    Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                    Log.w(TAG, "", e);
                }
            }
        }

        if (disconnected)
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "Device disconnected", getClass().getSimpleName());
            throw new IOException("Device disconnected");
        }
    }

    /**
     * Reads a characteristic from the GATT device
     *
     * @param characteristic Characteristic
     * @return true if read succeeded
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (gatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        return gatt.readCharacteristic(characteristic);
    }

    /**
     * Closes the GATT connection and the firmware stream
     */
    private void cleanup()
    {
        Logger.logFirmwareUpdate("FW_UPDATE ", "close() ", getClass().getSimpleName());

        logInfo("gatt != null " + (gatt != null));
        if (gatt != null)
        {
            gatt.disconnect();
            refreshGatt(gatt);
            gatt.close();
        }

        if (firmwareStream != null)
        {
            try
            {
                firmwareStream.close();
            } catch (IOException e)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "EROR " + e.toString(), getClass().getSimpleName());
                Log.w(TAG, "", e);
            }

        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Fills the firmware buffer with data from the input stream.
     *
     * @return the number of bytes that was read or -1 if the stream could not be read
     */
    private int readFirmwareChunk()
    {
        int bytesRead;
        int nTotal = 0;
        try
        {
            int expected = 516;

            // read may return fewer bytes than asked, so it loops until 516 bytes or end of
            // stream. Only the final page can be shorter.
            while ((bytesRead = firmwareStream.read(firmwareBuffer, nTotal, expected - nTotal)) > 0)
            {
                if (bytesRead > 0)
                {
                    nTotal = nTotal + bytesRead;
                }

                if (bytesRead <= 0 || nTotal >= expected)
                {
                    break;
                }
            }
        } catch (IOException e)
        {
            Logger.logFirmwareUpdate("FW_UPDATE ", "W - Firmware file read error ", getClass().getSimpleName());
            nTotal = -1;
        }

        return nTotal;
    }

    /**
     * Writes the end page command, which signals the update has finished successfully
     *
     * @throws IOException if disconnected while waiting for write to complete or if write failed
     */
    private void writeLastPage() throws IOException
    {
        // Uses the page-number value cached by earlier writePage calls. 0xFF in byte 0 marks the
        // end.
        byte[] pageNumberValue = pageCharacteristic.getValue();
        pageNumberValue[0] = (byte) 0xFF;

        writeAndWait(pageCharacteristic);

        Logger.logFirmwareUpdate("FW_UPDATE ", "Last page is written", getClass().getSimpleName());
    }

    /**
     * GATT callback that wakes the waiting update thread on connection, discovery, read, write and notification events
     */
    private class FirmwareGattCallback extends BluetoothGattCallback
    {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            /* Page state has changed */
            if (characteristic.getUuid().equals(FirmwareConstants.FIRMWARE_PAGESTATE_CHARACTERISTIC))
            {
                synchronized (firmwareStream)
                {
                    // Written under the lock before the flag is cleared, so the waiting thread
                    // sees the new state.
                    pageState = characteristic.getValue()[1];
                    awaitingNotify = false;
                    firmwareStream.notify();
                }
            }
        }

        /**
         * GATT protocol callback for receiving read response from the GATT service
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Only a pending readAndWait is woken. A failed read is issued again from here, and
                // its answer wakes the waiting thread.
                if (awaitingCharacteristic)
                {
                    synchronized (firmwareStream)
                    {
                        awaitingCharacteristic = false;
                        firmwareStream.notifyAll();
                    }
                }
            } else
            {
                readCharacteristic(characteristic);
            }
        }

        /**
         * GATT protocol callback for keeping track of completed writes to the GATT device
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            synchronized (firmwareStream)
            {
                writeStatus = status;
                awaitingCharacteristic = false;
                firmwareStream.notify();
            }
        }

        /**
         * Callback indicating when GATT client has connected/disconnected to/from a remote GATT server.
         *
         * @param gatt     GATT client
         * @param status   Status of the connect or disconnect operation. {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
         * @param newState Returns the new connection state. Can be one of {@link BluetoothProfile#STATE_DISCONNECTED} or {@link BluetoothProfile#STATE_CONNECTED}
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "BluetoothProfile.STATE_CONNECTED ", getClass().getSimpleName());
                disconnected = false;
                reconnectAttempts = 0;
                reconnecting = false;
                gatt.discoverServices();
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "\nBluetoothProfile.STATE_DISCONNECTED reconnect = " + reconnecting +
                        " restart = " + ((restartRequested && restartCount < 2)), getClass().getSimpleName());

                synchronized (firmwareStream)
                {
                    // Order matters. A pending reconnect comes first, then a restart, then giving
                    // up after two restarts, then finishing at the last page. Every case but the
                    // reconnect wakes the waiter as disconnected.
                    if (reconnecting && reconnectAttempts < 2)
                    {
                        try
                        {
                            // The sleep holds firmwareStream's lock, so the update thread cannot
                            // wake for 3 s.
                            Thread.sleep(3000);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        reconnecting = true;
                        gatt.close();
                        connect(device, gattCallback);
                        reconnectAttempts++;
                    } else if (restartRequested && restartCount < 2)
                    {
                        restartCount++;
                        if (restartCount == 2)
                        {
                            restartRequested = false;
                        }
                        // The update thread runs the whole transfer again from page 1.
                        restartPending = true;
                        disconnected = true;
                        firmwareStream.notify();
                    } else if (restartCount >= 2)
                    {
                        cancel(false);
                        disconnected = true;
                        firmwareStream.notify();
                    } else if (pageIndex == totalPages)
                    {
                        Logger.logFirmwareUpdate("FW_UPDATE ", "DISCONNECT pageIndex == totalPages", getClass().getSimpleName());
                        // A disconnect at the last page ends the update; the task reports once.
                        cancel(false);
                        disconnected = true;
                        firmwareStream.notify();
                    } else
                    {
                        disconnected = true;
                        firmwareStream.notify();
                    }
                }
            }
        }

        /**
         * GATT protocol callback for receiving descriptor write responses from the GATT service
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            synchronized (firmwareStream)
            {
                awaitingDescriptor = false;
                firmwareStream.notify();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            synchronized (firmwareStream)
            {
                Logger.logFirmwareUpdate("FW_UPDATE ", "onServicesDiscovered", getClass().getSimpleName());
                // The discovery status is not checked, so any result wakes connectAndDiscover.
                servicesDiscovered = true;
                firmwareStream.notify();
            }
        }
    }
}
