/*
 * Stores integer gain parameters for three gain groups in the same snor_flags preferences file
 * that AppSettings uses, with a default for every key in gainDefaults. Each group has a limit,
 * nine ascending thresholds and nine min/max value pairs, all read and written by key through
 * readInt and writeInt.
 */
package com.sx.sxtrainer.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class GainSettings {
    private Context context;

    public GainSettings(Context context)
    {
        this.context = context;
    }

    private static final Map<String, Integer> gainDefaults = new HashMap<String, Integer>()
    {{
        put("gain_limit_1", 64);
        put("gain_limit_2", 32);
        put("gain_limit_3", 16);

        // In group 1 each threshold k is limit×k/10 rounded to the nearest integer, e.g. 64×3/10 =
        // 19.2 gives 19 and 64×5/10 gives 32; the thresholds are separate constants, so changing
        // gain_limit_1 leaves them as they are.
        put("gain_1_threshold_1", 6);
        put("gain_1_threshold_2", 13);
        put("gain_1_threshold_3", 19);
        put("gain_1_threshold_4", 26);
        put("gain_1_threshold_5", 32);
        put("gain_1_threshold_6", 38);
        put("gain_1_threshold_7", 45);
        put("gain_1_threshold_8", 51);
        put("gain_1_threshold_9", 58);

        put("gain_1_value_1_min", -1);
        put("gain_1_value_1_max", -1);
        put("gain_1_value_2_min", -1);
        put("gain_1_value_2_max", -1);
        // Where both bounds are set, each pair starts one above the previous pair's max, e.g.
        // 33–40 then 41–50, so the ranges neither overlap nor leave gaps; pairs 1 and 2 here hold
        // -1 in both bounds.
        put("gain_1_value_3_min", 33);
        put("gain_1_value_3_max", 40);
        put("gain_1_value_4_min", 41);
        put("gain_1_value_4_max", 50);
        put("gain_1_value_5_min", 51);
        put("gain_1_value_5_max", 60);
        put("gain_1_value_6_min", 61);
        put("gain_1_value_6_max", 70);
        put("gain_1_value_7_min", 71);
        put("gain_1_value_7_max", 81);
        put("gain_1_value_8_min", 82);
        put("gain_1_value_8_max", 92);
        put("gain_1_value_9_min", 93);
        put("gain_1_value_9_max", 93);

        // Group 2 follows the same rounding against gain_limit_2 = 32, e.g. 32×3/10 = 9.6 gives
        // 10.
        put("gain_2_threshold_1", 3);
        put("gain_2_threshold_2", 6);
        put("gain_2_threshold_3", 10);
        put("gain_2_threshold_4", 13);
        put("gain_2_threshold_5", 16);
        put("gain_2_threshold_6", 19);
        put("gain_2_threshold_7", 22);
        put("gain_2_threshold_8", 26);
        put("gain_2_threshold_9", 29);

        put("gain_2_value_1_min", -1);
        put("gain_2_value_1_max", -1);
        put("gain_2_value_2_min", -1);
        put("gain_2_value_2_max", -1);
        put("gain_2_value_3_min", 17);
        put("gain_2_value_3_max", 18);
        put("gain_2_value_4_min", 19);
        put("gain_2_value_4_max", 20);
        put("gain_2_value_5_min", 21);
        put("gain_2_value_5_max", 22);
        put("gain_2_value_6_min", 23);
        put("gain_2_value_6_max", 25);
        put("gain_2_value_7_min", 26);
        put("gain_2_value_7_max", 28);
        put("gain_2_value_8_min", 29);
        put("gain_2_value_8_max", 32);
        put("gain_2_value_9_min", -1);
        put("gain_2_value_9_max", -1);

        put("gain_3_threshold_1", 1);
        put("gain_3_threshold_2", 3);
        put("gain_3_threshold_3", 5);
        put("gain_3_threshold_4", 6);
        put("gain_3_threshold_5", 8);
        put("gain_3_threshold_6", 10);
        put("gain_3_threshold_7", 11);
        put("gain_3_threshold_8", 13);
        put("gain_3_threshold_9", 14);

        // Group 3 has set bounds for pairs 1 to 7, running contiguously from 0 up to 16, the value
        // of gain_limit_3.
        put("gain_3_value_1_min", 0);
        put("gain_3_value_1_max", 3);
        put("gain_3_value_2_min", 4);
        put("gain_3_value_2_max", 6);
        put("gain_3_value_3_min", 7);
        put("gain_3_value_3_max", 9);
        put("gain_3_value_4_min", 10);
        put("gain_3_value_4_max", 11);
        put("gain_3_value_5_min", 12);
        put("gain_3_value_5_max", 13);
        put("gain_3_value_6_min", 14);
        put("gain_3_value_6_max", 15);
        put("gain_3_value_7_min", 16);
        put("gain_3_value_7_max", 16);
        put("gain_3_value_8_min", -1);
        put("gain_3_value_8_max", -1);
        put("gain_3_value_9_min", -1);
        put("gain_3_value_9_max", -1);
    }};

    protected static SharedPreferences openPrefs(Context context, final String name)
    {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int readInt(String key)
    {
        // Any key missing from gainDefaults makes the unboxing of its null default throw
        // NullPointerException before the preferences are read.
        int def = gainDefaults.get(key);

        return openPrefs(context, "snor_flags").getInt(key, def);
    }
    public void writeInt(String key, int value)
    {
        openPrefs(context, "snor_flags").edit().putInt(key,value).apply();
    }
}
