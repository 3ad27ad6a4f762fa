/*
 * Reads and writes app-wide integer and string settings in the private SharedPreferences file
 * snor_flags, falling back to per-key defaults from two static maps when a key has never been
 * written. Each call opens the file by name, so separate instances share state only through that
 * file.
 */
package com.sx.sxtrainer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppSettings
{
    private Context context;
    public AppSettings(Context context)
    {
        this.context = context;
    }

    private static final Map<String, Integer> intDefaults = new HashMap<String, Integer>()
    {{
        put("enabled_file_request", 0);
        put("cur_user", 1);
        put("start_one_app", 1);
        put("cur_series_one", 1);
        put("strengthening_one", 2);
        put("strengthening_two", 2);
        put("cur_series_two", 1);
        put("select_media_one", 1);
        put("select_media_two", 1);
        put("device_address", null);
        put("battery_state", 0);
        put("device_firmware", -1);
        put("graph_resolution", 5);
        put("is_equalse_version", -1);
        put("is_fw_update", 0);
        put("visible_dev_settings", 0);
    }};

    private static final Map<String, String> stringDefaults = new HashMap<String, String>()
    {{
        put("device_address", null);
        put("cur_image_path_one", "android.resource://com.sx.sxtrainer/raw");
        put("cur_video_one", "android.resource://com.sx.sxtrainer/raw/video");
        put("cur_image_path_two", "android.resource://com.sx.sxtrainer/raw");
        put("cur_video_two", "android.resource://com.sx.sxtrainer/raw/video");
    }};

    protected static SharedPreferences openPrefs(Context context, final String name)
    {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    public int readInt(String key)
    {
        // The key must map to a non-null Integer in intDefaults: the default is unboxed before the
        // preferences are read, so any other key throws NullPointerException.
        int def = intDefaults.get(key);

        return openPrefs(context, "snor_flags").getInt(key, def);
    }
    public void writeInt(String key, int value)
    {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following readInt already sees the new value.
        openPrefs(context, "snor_flags").edit().putInt(key,value).apply();
    }

    public void writeString(String key, String value)
    {
        openPrefs(context, "snor_flags").edit().putString(key,value).apply();
        Log.d("Set "+ key, value);
    }

    public String readString(String key)
    {
        // Keys absent from stringDefaults get a null default, so readString returns null for a key
        // that was never written.
        String def = stringDefaults.get(key);
        return openPrefs(context, "snor_flags").getString(key,def);
    }
}
