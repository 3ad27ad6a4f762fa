/*
 * Builds one list of GainSettings keys in onCreate and shows each key with its current value. The
 * rows and the keys list share the same order, so a row's position picks its key. Every change
 * writes to GainSettings first, and refreshList then reads all values back into the rows. Saving
 * and loading need both storage permissions; without them the hosting activity is asked for them
 * through ResultCallback and nothing is read or written.
 */
package com.sx.sxtrainer.view.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.chart.GainConfig;
import com.sx.sxtrainer.settings.GainSettings;
import com.sx.sxtrainer.view.activity.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer settings: the gain scale of the three levels, one row per GainSettings key. A tapped
 * row is edited in a dialog and written to GainSettings at once; the buttons save the scale to the
 * parameter file, load it from there or restore the defaults.
 */
public class SettingsFragment extends Fragment {

    /**
     * the gain scale
     */
    private GainSettings gainSettings;

    /**
     * Buttons on this dialog
     */
    private Button saveButton = null;
    private Button loadButton = null;
    private Button defaultsButton = null;

    /**
     * one row per key, "key = value"
     */
    private ListView settingsListView = null;
    /**
     * Holds one string per key, at the same index as in keys; refreshList rebuilds it completely.
     */
    private ArrayAdapter<String> settingsAdapter;

    /**
     * the keys in the order of the rows
     */
    private final List<String> keys = new ArrayList<>();

    /**
     * handles the button click events
     */
    private void bindListeners() {

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without both permissions the host is asked for them, and the user must press the
                // button again afterwards. The host must implement ResultCallback, or the cast
                // fails.
                if (!hasStoragePermission()) {
                    ((ResultCallback) getActivity()).requestStoragePermission();
                    return;
                }
                // The boolean result of saveToFile only chooses which toast is shown.
                if (GainConfig.saveToFile(gainSettings, getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity(), getString(R.string.settings_saved_msg), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.settings_not_saved_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasStoragePermission()) {
                    ((ResultCallback) getActivity()).requestStoragePermission();
                    return;
                }
                // A missing or unreadable value fails the whole load; the defaults replace
                // whatever part of the file was already written.
                if (GainConfig.loadFromFile(gainSettings, getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity(), getString(R.string.settings_loaded_msg), Toast.LENGTH_SHORT).show();
                } else {
                    GainConfig.loadDefaults(gainSettings);
                    Toast.makeText(getActivity(), getString(R.string.settings_load_error_msg), Toast.LENGTH_LONG).show();
                }
                // Runs after success and after the fallback to defaults, so the rows show what
                // GainSettings now holds.
                refreshList();
            }
        });

        defaultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites every key with its default before the rows are refreshed.
                GainConfig.loadDefaults(gainSettings);
                refreshList();
                Toast.makeText(getActivity(), getString(R.string.settings_defaults_msg), Toast.LENGTH_SHORT).show();
            }
        });

        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes keys directly because refreshList adds the rows in the same
                // order.
                showEditDialog(keys.get(position));
            }
        });
    }

    private boolean hasStoragePermission() {
        // Both read and write must be granted; if either is missing, the result is false.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The keys of GainSettings: the three limits, then per level its nine thresholds and its nine
     * min/max value pairs.
     */
    private void buildKeys() {
        // Clearing first keeps the list from doubling if this runs again.
        keys.clear();
        // The result is 3 limits plus 3 levels of 9 thresholds and 18 min/max values, which gives
        // 3 + 3 × 27 = 84 keys and rows.
        for (int level = 1; level <= 3; level++) {
            keys.add("gain_limit_" + level);
        }
        for (int level = 1; level <= 3; level++) {
            for (int i = 1; i <= 9; i++) {
                keys.add("gain_" + level + "_threshold_" + i);
            }
            for (int i = 1; i <= 9; i++) {
                keys.add("gain_" + level + "_value_" + i + "_min");
                keys.add("gain_" + level + "_value_" + i + "_max");
            }
        }
    }

    private void refreshList() {
        // Without the clear, each refresh would add all 84 rows again.
        settingsAdapter.clear();
        for (String key : keys) {
            // Each row reads like "gain_2_value_4_max = 37", with the value read fresh from
            // GainSettings.
            settingsAdapter.add(key + " = " + gainSettings.readInt(key));
        }
        settingsAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for a whole number; OK writes it to the key, anything else keeps the old value.
     */
    private void showEditDialog(final String key) {
        final EditText input = new EditText(getActivity());
        // A signed number keyboard, so negative values can be entered.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(String.valueOf(gainSettings.readInt(key)));
        // Places the cursor after the current value so it can be edited at once.
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(getActivity())
                .setTitle(key)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The text is trimmed before parsing, so " -12 " becomes -12. Empty
                            // text, or a number outside the int range, throws and keeps the old
                            // value.
                            gainSettings.writeInt(key, Integer.parseInt(input.getText().toString().trim()));
                            // Only runs after a successful write, so a failed parse leaves the
                            // rows unchanged.
                            refreshList();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), getString(R.string.settings_invalid_number_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gainSettings = new GainSettings(getActivity().getApplicationContext());
        // Must run before onCreateView, because refreshList there walks the keys.
        buildKeys();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        saveButton = (Button) view.findViewById(R.id.settings_save_button);
        loadButton = (Button) view.findViewById(R.id.settings_load_button);
        defaultsButton = (Button) view.findViewById(R.id.settings_defaults_button);
        settingsListView = (ListView) view.findViewById(R.id.settings_list_view);

        // Starts with an empty list that refreshList fills.
        settingsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Black text on the white background, whatever the theme's text colour is.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(getResources().getColor(R.color.font_black));
                return row;
            }
        };
        settingsListView.setAdapter(settingsAdapter);
        bindListeners();
        // Fills the rows only after the adapter is attached, so the first view already shows the
        // stored values.
        refreshList();

        return view;
    }
}
