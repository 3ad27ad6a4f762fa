/*
 * Feeds a ListView with Bluetooth devices gathered through addDevice, one CheckedTextView row per
 * device labelled EMG(address). The row whose index equals selectedPosition also shows FW- and the
 * firmware number read from AppSettings, provided that stored number isn't -1. Every list change
 * and every setFirmwarePosition call notifies the view. getView rebuilds the label each time a row
 * is shown, so a changed stored firmware value appears on the next redraw.
 */
package com.sx.sxtrainer.session.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private Context context = null;
    private List<BluetoothDevice> devices = null;
    /**
     * Starts at -1, so no row matches until setFirmwarePosition runs.
     */
    private int selectedPosition = -1;
    private AppSettings preferences;

    public BluetoothDeviceAdapter(Context context) {
        this.context = context;
        this.devices = new ArrayList<>();
        preferences = new AppSettings(context);
    }

    /**
     * Inflates against the parent without attaching, so the ListView adds the row itself; the
     * layout root must be a CheckedTextView or the cast throws. Example: stored firmware 7 and
     * selectedPosition 2 give row 2 the text EMG(address) FW-7, and every other row just
     * EMG(address).
     */
    private CheckedTextView createDeviceView(BluetoothDevice device, ViewGroup parent, int i) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckedTextView checkedTextView = (CheckedTextView) inflater.inflate(R.layout.bluetooth_device_item, parent, false);
        logMessage("preferencesUtils.get(PreferencesUtils.DEVICE_FIRMWARE) != -1 " + (preferences.readInt("device_firmware") != -1));
        logMessage("checketPosition == i " + (selectedPosition));
        if (preferences.readInt("device_firmware") != -1 && selectedPosition == i)
            checkedTextView.setText("EMG(" + device.getAddress() + ")" + " FW-" + preferences.readInt("device_firmware"));
        else
            checkedTextView.setText("EMG(" + device.getAddress() + ")");
        return checkedTextView;
    }

    private void logMessage(String msg) {
        Log.i("Esfer0", getClass().getSimpleName() + " " + msg);
    }

    public BluetoothDevice getDevice(int i) {
        return devices.get(i);
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    public void addDevice(BluetoothDevice device) {
        devices.add(device);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; adding or removing through it skips notifyDataSetChanged.
     */
    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    /**
     * The row at this position shows the stored firmware; -1 marks no row.
     */
    public void setFirmwarePosition(int position) {
        logMessage("addFwVersion( " + position);
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return getDevice(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is tagged with itself, so a recycled view's tag is that same CheckedTextView
        // and the else branch only rewrites its text.
        if (view == null) {
            view = createDeviceView(getDevice(i), viewGroup, i);
            view.setTag(view);
        } else {
            CheckedTextView checkedTextView = (CheckedTextView) view.getTag();
            logMessage("preferencesUtils.get(PreferencesUtils.DEVICE_FIRMWARE) != -1 " + (preferences.readInt("device_firmware") != -1));
            logMessage("checketPosition == i " + (selectedPosition));
            logMessage("CUR checketPosition == i " + (i));
            if (preferences.readInt("device_firmware") != -1 && selectedPosition == i)
                checkedTextView.setText("EMG(" + getDevice(i).getAddress() + ")" + " FW-" + preferences.readInt("device_firmware"));
            else
                checkedTextView.setText("EMG(" + getDevice(i).getAddress() + ")");
        }
        return view;
    }
}
