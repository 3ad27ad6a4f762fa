/*
 * Keeps a Bluetooth LE link to one saved device, reconnects it in a background loop and feeds its
 * readings to the shared client state and the application's message handler. onStartCommand reads
 * the saved address, and connectToDevice starts a ConnectThread that calls connect every 6 s while
 * nothing is connected. On connect, gattCallback starts service discovery. The first discovery
 * only reads the hardware version; handling that read starts a second discovery, which enables the
 * battery and current notifications and writes the settings. The gatt, connecting and paused
 * fields are shared by the loop, the callbacks, the screen receiver and the public methods, and
 * each teardown disconnects, refreshes, closes and nulls the client.
 */
package com.sx.sxtrainer.service;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.util.ble.BleUuids;
import com.sx.sxtrainer.util.ble.PressureFilter;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.view.application.SXApplication;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothService extends Service {
	private final IBinder binder = new BluetoothBinder();
	private BluetoothAdapter bluetoothAdapter = null;
	private AppSettings preferences;
	/**
	 * Device the retry loop connects to. It is set from the saved address, by the connect
	 * callback, by changeDevice and by installSettings.
	 */
	private BluetoothDevice device;
	// Service state sent to the message handler: 1 paused, 2 disconnected,
	// 3 connecting, 4 connected, 5 stopped
	private static int state = 0;
	/**
	 * Smooths raw battery bytes through filterSample before they are stored and sent.
	 */
	private PressureFilter batteryFilter;

	/**
	 * Static and taken from the application in onCreate. Every send checks it for null first.
	 */
	private static Handler messageHandler = null;

	/**
	 * Created unstarted. connectToDevice replaces and starts it, or the first connect callback
	 * starts it if it is still NEW.
	 */
	private ConnectThread connectThread = new ConnectThread();

	/**
	 * True from a connect call until the connection callback or a teardown. While set, the retry
	 * loop and further connect calls do nothing.
	 */
	private boolean connecting = false;

	/**
	 * Set by pause, stop and screen off. While set, the loop makes no attempts, connect tears down
	 * instead of connecting, and the disconnect callback skips its cleanup.
	 */
	private boolean paused = false;

	/**
	 * Counts consecutive loop passes that find the client marked connected with no device while
	 * connecting and paused. A fourth such pass clears the connected flag.
	 */
	private int failedChecks = 0;

	private Toast toast;

	/**
	 * Current client, null when there is none.
	 */
	private BluetoothGatt gatt;

	private Thread resumeThread;

	private Thread workerThread;

	/**
	 * Set on the connect event and cleared by the first current sample after it.
	 */
	private boolean gattConnected = false;

	/**
	 * True while the settings have not been written for the current connection.
	 */
	private boolean installPending;

	/**
	 * While true, the next service discovery reads the hardware version instead of enabling
	 * notifications.
	 */
	private boolean firmwareCheckPending = true;

	/**
	 * Created in onCreate with the no-argument constructor, so they post to the looper of the
	 * thread that runs onCreate.
	 */
	private Handler batteryEnableHandler;

	private Handler currentEnableHandler;

	private Handler installHandler;

	/**
	 * Read by connect, which does not open a client while the screen is off.
	 */
	public static boolean screenOn = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Screen off pauses everything. Screen
	 * on resumes only if the client is not already connected.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				android.util.Log.d("Esfer0", "android.intent.action.SCREEN_OFF");
				screenOn = false;
				paused = true;
				pause();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				android.util.Log.d("Esfer0", "android.intent.action.SCREEN_ON");
				paused = false;
				screenOn = true;
				if (connectThread != null
						&& !getTrainerState().isConnected()) {
					resume();
				}
			}
		}
	};

	/**
	 * Implements callback methods for GATT events that the app cares about. For
	 * example,connection change and services discovered.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			logMessage("onConnectionStateChange");
			super.onConnectionStateChange(gatt, status, newState);
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				// Uses the field, not the callback argument, so nothing is stored if the client
				// was torn down meanwhile.
				if (BluetoothService.this.gatt != null) {
					device = BluetoothService.this.gatt.getDevice();
					preferences.writeString("device_address", BluetoothService.this.gatt.getDevice()
							.getAddress());
				}
				logMessage("BluetoothProfile.STATE_CONNECT");
				setState(4);
				gattConnected = true;
				// The discovery result arrives in onServicesDiscovered.
				logMessage("Attempting to start service discovery:"
						+ gatt.discoverServices());
				// The loop is paused while a link is up and unpaused again by the disconnect
				// branch.
				if (connectThread != null)
					connectThread.pause();
				// After a first connect through connect(BluetoothDevice) the retry loop has not run yet.
				if (connectThread != null && connectThread.getState() == Thread.State.NEW)
					connectThread.start();
				connecting = false;
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				logMessage("Disconnected from GATT server.");
				gattConnected = false;
				getTrainerState().setReady(false);
				setState(2);
				// The disconnect toast is shown only when soundOn is set. The non-paused branch
				// then sets soundOn back to true.
				if (AppState.soundOn) {
					if (isBluetoothEnabled())
						showToast(R.string.snorDisconnect);
					else
						showToast(R.string.turn_on_bluetooth);
				}
				// When paused, pause() has already closed the client. Otherwise the client is torn
				// down here, the stored firmware info is reset and the retry loop is restarted. A
				// client that disconnectGatt has already let go is closed here too.
				if (!paused) {
					if (gatt != BluetoothService.this.gatt)
						gatt.close();
					if (BluetoothService.this.gatt != null) {
						BluetoothService.this.gatt.disconnect();
						refreshGatt(BluetoothService.this.gatt);
						BluetoothService.this.gatt.close();
						BluetoothService.this.gatt = null;
					}
					connecting = false;
					AppState.soundOn = true;
					logMessage("BluetoothProfile.STATE_DISCONNECTED client().setDeviceConnected(false)");
					getTrainerState().setConnected(false);
					preferences.writeInt("is_equalse_version", 0);
					preferences.writeInt("device_firmware", -1);
					logMessage("BluetoothProfile.STATE_DISCONNECTED : if (runnable != null) runnable.onResume();"
							+ (connectThread != null));
					if (connectThread != null
							&& !getTrainerState().isConnected()) {
						connectThread.unpause();
					}
				}
				break;
			default:
				Log.e("gattCallback", "STATE_OTHER");
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			// Example of the two-pass order: connect sets the flag, discovery 1 calls
			// checkFirmware, which reads the version and clears the flag. The read result starts
			// discovery 2, which reaches the delayed steps below.
			if (firmwareCheckPending) {
				checkFirmware();
				return;
			}
			// Settings are written at 2000 ms, current notifications enabled at 2500 ms and
			// battery at 3000 ms. This spaces the writes, since the Android GATT client refuses a
			// new operation while one is pending.
			batteryEnableHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The field is checked so that a client torn down during the delay is skipped.
					// The calls themselves use the callback's client.
					if (BluetoothService.this.gatt != null
							&& BluetoothService.this.gatt.getService(BleUuids.DATA_SERVICE_UUID) != null) {
						BluetoothGattCharacteristic characteristic = gatt
								.getService(BleUuids.DATA_SERVICE_UUID)
								.getCharacteristic(BleUuids.BATTERY_CHARACTERISTIC_UUID);
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic
								.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
						logMessage("Descriptor State is " + descriptor);
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						logMessage("Descriptor write: "
								+ gatt.writeDescriptor(descriptor));
					}
				}
			}, 3000);
			currentEnableHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (BluetoothService.this.gatt != null
							&& BluetoothService.this.gatt.getService(BleUuids.DATA_SERVICE_UUID) != null) {
						BluetoothGattCharacteristic characteristic = gatt
								.getService(BleUuids.DATA_SERVICE_UUID)
								.getCharacteristic(BleUuids.CURRENT_CHARACTERISTIC_UUID);
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic
								.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
						logMessage("Descriptor is " + descriptor);
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						logMessage("Descriptor write: "
								+ gatt.writeDescriptor(descriptor));
					}
				}
			}, 2500);
			// Runs only if installSettings has not already written the settings for this
			// connection.
			installHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (installPending)
						installSettings(device);
				}
			}, 2000);

		}

		// A failed read tears the client down and clears connecting, so the retry loop can open a
		// new one.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, int status) {
			logMessage("Characteristic read : " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleCharacteristic(characteristic);
			} else {
				logMessage("Characteristic read error: " + status);
				if (BluetoothService.this.gatt != null) {
					BluetoothService.this.gatt.disconnect();
					refreshGatt(BluetoothService.this.gatt);
					BluetoothService.this.gatt.close();
					BluetoothService.this.gatt = null;
					connecting = false;
				}
			}

		};

		// Notifications take the same path as reads.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			handleCharacteristic(characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			logMessage("onCharacteristicWrite ");
		}

	};

	/**
	 * Returns null when there is no client, no such service or no such characteristic.
	 */
	private BluetoothGattCharacteristic findCharacteristic(UUID serviceUUID,
			UUID characteristicUUID) {
		BluetoothGattCharacteristic characteristic = null;
		if (gatt != null) {
			BluetoothGattService service = findService(serviceUUID);
			if (service != null) {
				characteristic = service.getCharacteristic(characteristicUUID);
			}
		}
		return characteristic;
	}

	private BluetoothGattService findService(UUID serviceUUID) {
		return gatt == null ? null : gatt.getService(serviceUUID);
	}

	/**
	 * Stores the state in the static field and posts message 22 with the state as arg1.
	 */
	private void setState(int stateToSet) {
		state = stateToSet;
		if (messageHandler != null)
			messageHandler.obtainMessage(22, stateToSet, -1)
					.sendToTarget();
	}

	/**
	 * Calls the hidden BluetoothGatt.refresh() through reflection.
	 */
	private void refreshGatt(final BluetoothGatt gatt) {
		try {
			Method refresh = gatt.getClass()
					.getMethod("refresh");
			if (refresh != null) {
				boolean success = (Boolean) refresh.invoke(gatt);
				logMessage("Refreshing result: " + success);
			}
		} catch (Exception e) {
			logMessage("An exception occurred while refreshing device " + e);
		}
	}

	/**
	 * Synchronized on the service, the same lock as connect, pause, stop and resume. Values are
	 * read little-endian.
	 */
	synchronized private void handleCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			if (characteristic.getUuid().equals(BleUuids.CURRENT_CHARACTERISTIC_UUID)) {
				// gattConnected is set on the connect event and cleared here. So only the first
				// current sample after each connect marks the client connected, shows the toast and
				// sends state 4 again, now that the client is marked connected.
				if (gattConnected) {
					getTrainerState().setConnected(true);
					setState(4);
					showToast(R.string.snorConnect);
					gattConnected = false;
				}
				// Only the first two bytes are used as a signed short. For example, bytes 0x10
				// 0x00 give 16, which is scaled before going into the history.
				getTrainerState().pushHistory(AppState.scaleToPercent(byteBuffer
						.getShort()));
			} else if (characteristic.getUuid().equals(BleUuids.BATTERY_CHARACTERISTIC_UUID)) {
				// Only the first byte is read, as a signed value.
				final int battery = batteryFilter.filterSample(byteBuffer.get());
				logMessage("PARAMETER_BATTERY " + battery);
				getTrainerState().setReady(true);
				preferences.writeInt("battery_state", battery);
				sendBattery(battery);
			} else if (characteristic.getUuid().equals(BleUuids.HARDWARE_VERSION_CHARACTERISTIC_UUID)) {
				int version = 0;
				// This starts the second discovery. With firmwareCheckPending now false, that
				// discovery enables the notifications and writes the settings. A client cleared
				// meanwhile is left alone.
				if (gatt != null)
					gatt.discoverServices();
				boolean isEqualseVersion = false;
				// Decoded with the platform default charset.
				String hardwareVersion = new String(data);
				logMessage("hardwareVersion = " + hardwareVersion + " "
						+ hardwareVersion.contains("EMG_M_200"));
				BluetoothGattCharacteristic pageStateCharacteristic = findCharacteristic(
						BleUuids.INFO_SERVICE_UUID, BleUuids.PAGE_STATE_CHARACTERISTIC_UUID);
				logMessage("pageStateCharacteristic1 "
						+ pageStateCharacteristic);
				if (hardwareVersion.contains("EMG_M_200")) {
					isEqualseVersion = true;
					preferences.writeInt("is_equalse_version", 1);
				} else {
					preferences.writeInt("is_equalse_version", 0);
				}
				if (hardwareVersion.contains("EMG_M_200")
						|| pageStateCharacteristic != null) {
					((Buffer) byteBuffer).position(5);
					version = byteBuffer.getInt();
					boolean isUpdateEnabled = preferences.readInt("is_fw_update") == 0 ? false
							: true;
					// Any of these conditions sets debugMode. Once debugMode is true, later
					// version reads in this process never request an update (message 24).
					if (getTrainerState().isFirmwareUpdating()
							|| (version <= 1703020)
							|| !isUpdateEnabled || AppState.debugMode
							|| !isEqualseVersion) {
						AppState.debugMode = true;
					} else {
						requestFirmwareUpdate();
					}
					preferences.writeInt("device_firmware", version);
					sendFirmwareVersion(version);
					logMessage("PARAMETER_VERSION " + version);
				}
			} else {
				// Bytes of any other characteristic are only logged as hex pairs.
				StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X ", byteChar));
				logMessage("Data is: " + stringBuilder.toString());
			}
		}
	}

	/**
	 * Resolves the address and replaces the loop thread. Interrupting the old thread ends it,
	 * whether it is in its sleep or in the pause wait.
	 */
	synchronized private void connectToDevice(String address) {
		logMessage("connectToDevice");
		device = bluetoothAdapter.getRemoteDevice(address);
		if (connectThread == null) {
			connectThread = new ConnectThread();
			connectThread.start();
		} else {
			connectThread.interrupt();
			connectThread = new ConnectThread();
			connectThread.start();
		}
	}

	private void sendBattery(int battery) {
		if (messageHandler != null)
			messageHandler.obtainMessage(23, battery, -1)
					.sendToTarget();
	}

	private void logMessage(String message) {
		android.util.Log.i("Esfer0", getClass().getSimpleName() + " "
					+ message);
	}

	private void sendFirmwareVersion(int version) {
		if (messageHandler != null)
			messageHandler.obtainMessage(25, version, -1)
					.sendToTarget();
	}

	/**
	 * Posts to the main looper and cancels the previous toast, so only one shows at a time.
	 */
	synchronized private void showToast(final int messageId) {
		final Handler handler = new Handler(getApplicationContext()
				.getMainLooper());
		logMessage("R.string.bluetooth_device_connected_msg"
				+ (state != 5));
		// Once stopped, only the connect message is still shown
		if (state != 5) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(getApplicationContext(),
							getString(messageId), Toast.LENGTH_LONG);
					toast.show();
				}
			});
		} else if (messageId == R.string.bluetooth_device_connected_msg) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (toast != null)
						toast.cancel();
					toast = Toast.makeText(getApplicationContext(),
							getString(messageId), Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
	}

	private void requestFirmwareUpdate() {
		if (messageHandler != null)
			messageHandler.obtainMessage(24, -1,
					-1).sendToTarget();
	}

	/**
	 * Refreshes the adapter field on every call.
	 */
	synchronized private boolean isBluetoothEnabled() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter.isEnabled();
	}

	private GeneralClient getTrainerState() {
		return GeneralClient.getInstance();
	}

	/**
	 * Marks the client disconnected, then a thread polls AppState.finished every 500 ms before
	 * clearing paused and unpausing the loop.
	 */
	public synchronized void resume() {
		connecting = false;
		getTrainerState().setConnected(false);
		resumeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!AppState.finished) {
						TimeUnit.MILLISECONDS.sleep(500);
					}
					logMessage("resume");
					paused = false;
					logMessage("mConnectThread " + connectThread);
					if (connectThread != null)
						connectThread.unpause();
					resumeThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		resumeThread.start();
	}

	/**
	 * Both pending flags are reset before the connecting check, so a call that is ignored still
	 * schedules the version check and settings write for the next link.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		installPending = true;
		firmwareCheckPending = true;
		if (!connecting) {
			setState(3);
			connecting = true;
			// While paused or with the screen off, any existing client is torn down instead.
			if (!paused && screenOn) {
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothDevice remoteDevice = bluetoothManager.getAdapter()
						.getRemoteDevice(device.getAddress());
				gatt = remoteDevice.connectGatt(BluetoothService.this,
						false, gattCallback);
			} else {
				if (gatt != null) {
					gatt.disconnect();
					refreshGatt(gatt);
					gatt.close();
					gatt = null;
				}
				getTrainerState().setConnected(false);
				connecting = false;
			}
		}
	}

	/**
	 * Not synchronized. The loop connects to the new device on its next pass once the link is down
	 * and connecting is clear.
	 */
	public void changeDevice(BluetoothDevice newDevice,
			boolean installPending) {
		logMessage("changeDevice device old = " + device + " device new "
				+ newDevice);
		disconnectGatt();
		this.installPending = installPending;
		device = newDevice;
	}

	/**
	 * Pauses the loop before closing the client, so the loop does not reopen it.
	 */
	public synchronized void pause() {
		logMessage("pause");
		setState(1);
		paused = true;
		connecting = false;
		getTrainerState().setConnected(false);
		if (connectThread != null)
			connectThread.pause();
		if (gatt != null) {
			gatt.disconnect();
			refreshGatt(gatt);
			gatt.close();
			gatt = null;
			connecting = false;
		}
	}

	/**
	 * With no client, starts a connection instead and returns false. The settings are then written
	 * by the delayed step after the second discovery.
	 */
	public boolean installSettings(BluetoothDevice device) {
		boolean settingsWritten = false;
		logMessage("installSettings() " + (gatt != null));
		installPending = true;
		if (gatt != null) {
			try {
				byte[] value = { 0x00, 0x00, 0x04, 0x0e, 0x04, 0x00, 0x1d,
						0x21, 0x00 };
				// A missing settings service throws here. That lands in the catch, which tears the
				// client down only if it is marked connected.
				BluetoothGattCharacteristic characteristic = gatt
						.getService(BleUuids.SETTINGS_SERVICE_UUID).getCharacteristic(
								BleUuids.SETTINGS_CHARACTERISTIC_UUID);
				if (characteristic != null) {
					characteristic.setValue(value);
					logMessage(" installSettings "
							+ gatt.writeCharacteristic(characteristic));
					settingsWritten = true;
					installPending = false;
				}
			} catch (Exception e) {
				try {
					logMessage("installSettings() error");
					if (gatt != null && getTrainerState().isConnected()) {
						gatt.disconnect();
						refreshGatt(gatt);
						gatt.close();
						gatt = null;
						connecting = false;
					}
				} catch (Exception es) {
					logMessage(es.getMessage());
				}
				paused = false;
				getTrainerState().setConnected(false);
			}
		} else {
			BluetoothService.this.device = device;
			BluetoothService.this.connect(device);
		}
		return settingsWritten;
	}

	public class BluetoothBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	/**
	 * State 5 also makes showToast suppress every message except the connect one. The loop thread
	 * is dropped, so only connectToDevice can start a new one.
	 */
	public synchronized void stop() {
		logMessage("stop");
		setState(5);
		paused = true;
		if (connectThread != null) {
			connectThread.pause();
			connectThread.interrupt();
			connectThread = null;
		}
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		if (gatt != null) {
			gatt.disconnect();
			refreshGatt(gatt);
			gatt.close();
			gatt = null;
		}
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
		connecting = false;
		getTrainerState().setConnected(false);
		stopSelf();
	}

	/**
	 * Called from the loop when the adapter is off. pause() makes that loop block in its wait
	 * until this poller, checking every 500 ms, unpauses it.
	 */
	public synchronized void waitForBluetooth() {
		showToast(R.string.turn_on_bluetooth);
		pause();
		resumeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!isBluetoothEnabled()) {
						TimeUnit.MILLISECONDS.sleep(500);
					}
					logMessage("resume");
					paused = false;
					if (connectThread != null)
						connectThread.unpause();
					resumeThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		resumeThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		preferences = new AppSettings(getApplicationContext());
		batteryFilter = new PressureFilter();
		batteryEnableHandler = new Handler();
		currentEnableHandler = new Handler();
		installHandler = new Handler();
		// The application's handler is assumed to be an SXApplication handler that receives the
		// state, battery and firmware messages.
		messageHandler = ((SXApplication) getApplication()).getHandler();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, intentFilter);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		stop();
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	/**
	 * With a saved address the service is sticky and starts the loop. Without one it stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logMessage("onStartCommand");
		String address = preferences.readString("device_address");
		if (address != null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null)
				connectToDevice(address);
			return START_STICKY;
		} else {
			logMessage("onStartCommand stop1");
			this.stopSelf();
		}
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * Retry loop: each pass checks the adapter, attempts connections, waits while paused, then
	 * sleeps 1 s.
	 */
	class ConnectThread extends Thread {

		/** Object for pausing ConnectThread. */
		private final Object pauseLock = new Object();
		private boolean pauseRequested = false;

		/** Flag indicating whether the ConnectThread is finished. */
		private boolean finished = false;

		public void pause() {
			synchronized (pauseLock) {
				// Sets the flag for ConnectThread to pause.
				pauseRequested = true;
			}
		}

		/**
		 * Also clears finished, though a thread whose run has returned cannot start again.
		 */
		public void unpause() {
			synchronized (pauseLock) {
				logMessage("synchronized (mPauseLock)");
				finished = false;
				pauseRequested = false;
				pauseLock.notifyAll();
			}
		}

		@Override
		public void run() {
			logMessage("!mFinished" + !finished);
			while (!finished) {
				try {
					if (isBluetoothEnabled()) {
						if (getTrainerState().isConnected()
								&& device == null && connecting && paused) {
							failedChecks++;
							if (failedChecks > 3) {
								getTrainerState().setConnected(false);
							}
						} else {
							failedChecks = 0;
						}
						// Every 6 s while disconnected, idle and unpaused, posts connect to the
						// main thread if no client exists. connect then sets connecting, which
						// ends this loop.
						while (!getTrainerState().isConnected()
								&& device != null && !connecting && !paused) {
							if (gatt == null) {
								showToast(R.string.bluetooth_device_connected_msg);
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												connect(device);
											}
										});
							}
							TimeUnit.MILLISECONDS.sleep(6000);
						}
					} else {
						logMessage(" checkBluetooth");
						waitForBluetooth();
					}
					synchronized (pauseLock) {
						while (pauseRequested) {
							try {
								// An interrupt here ends the thread, as one during its sleep does.
								pauseLock.wait();
							} catch (InterruptedException e) {
								logMessage(e.getMessage());
								return;
							}
						}
					}
					sleep(1000);
				} catch (InterruptedException e) {
					finished = true;
					logMessage(" mFinished = true;");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sets the flag first and clears it only once the read is sent, so a failed attempt leaves the
	 * next discovery repeating the check. A missing info service throws into the catch, which
	 * tears the client down.
	 */
	public boolean checkFirmware() {
		boolean versionRequested = false;
		firmwareCheckPending = true;
		logMessage("chekFirmware() " + (gatt != null));
		if (gatt != null) {
			try {
				BluetoothGattService service = gatt
						.getService(BleUuids.INFO_SERVICE_UUID);
				logMessage("service " + service);
				BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(BleUuids.HARDWARE_VERSION_CHARACTERISTIC_UUID);
				if (characteristic != null) {
					logMessage("chekFirmware "
							+ gatt.readCharacteristic(characteristic));
					versionRequested = true;
					firmwareCheckPending = false;
				}
			} catch (Exception e) {
				try {
					logMessage("chekFirmware error");
					if (gatt != null) {
						gatt.disconnect();
						refreshGatt(gatt);
						gatt.close();
						gatt = null;
						connecting = false;
					}
				} catch (Exception es) {
					logMessage(es.getMessage());
				}
				paused = false;
				getTrainerState().setConnected(false);
			}
		}
		return versionRequested;
	}

	public void disconnectGatt() {
		logMessage("cdisconect()  bluetoothGatt != null "
				+ (gatt != null));
		// Lets go of the client, connected or still connecting. A connected one is closed by its
		// disconnect callback; one still connecting gets none, so it is closed here. The
		// connected flag is cleared either way.
		if (gatt != null) {
			gatt.disconnect();
			if (connecting)
				gatt.close();
			gatt = null;
			connecting = false;
		}
		paused = false;
		getTrainerState().setConnected(false);
	}
}
