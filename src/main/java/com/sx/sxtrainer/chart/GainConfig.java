/*
 * Keeps a three-level gain scale in a GainSettings store and moves it to and from a properties
 * file. loadDefaults writes fixed integers into the store under string keys. saveToFile reads a
 * subset of those keys back through readInt and hands them to ResultStorage.saveParams.
 * loadFromFile does the reverse through ResultStorage.loadParams. When no stored properties come
 * back, loadFromFile first fills the defaults and then calls saveToFile, so that next time there
 * are values to parse. Every method is static and the GainSettings instance passed in is the only
 * state they share.
 */
package com.sx.sxtrainer.chart;

import android.content.Context;
import android.util.Log;

import com.sx.sxtrainer.settings.GainSettings;

import java.util.Properties;

/**
 * Has no fields or instance state, so every call works only on the settings and context it is
 * given.
 */
public class GainConfig {


    /**
     * Writes the whole default scale into cfg, overwriting whatever it held. There are three
     * limits, then for each level nine thresholds and nine min/max value pairs, which makes 57
     * keys in all. Key names are built as gain_<level>_threshold_<n> and
     * gain_<level>_value_<n>_min/_max, and saveToFile and loadFromFile must use exactly the same
     * spellings. The values are never checked, so keeping their order is up to whoever edits them.
     */
    static public void loadDefaults(GainSettings cfg) {

        // The limits are written from 3 down to 1, but writeInt is keyed by name, so the order
        // does not matter. Limit 1 is the largest at 64, and limits 2 and 3 each halve it (32,
        // then 16).
        cfg.writeInt("gain_limit_3", 16);
        cfg.writeInt("gain_limit_2", 32);
        cfg.writeInt("gain_limit_1", 64);

        // значения уровня 1

        cfg.writeInt("gain_1_threshold_1", 6);
        // Level 1 thresholds rise evenly. Each one equals limit 1 (64) times n/10, rounded to the
        // nearest integer. For example, n=1 gives 6.4 → 6, n=2 gives 12.8 → 13, and n=9 gives 57.6
        // → 58.
        cfg.writeInt("gain_1_threshold_2", 13);
        cfg.writeInt("gain_1_threshold_3", 19);
        cfg.writeInt("gain_1_threshold_4", 26);
        cfg.writeInt("gain_1_threshold_5", 32);
        cfg.writeInt("gain_1_threshold_6", 38);
        cfg.writeInt("gain_1_threshold_7", 45);
        cfg.writeInt("gain_1_threshold_8", 51);
        cfg.writeInt("gain_1_threshold_9", 58);


        // Pairs 1 and 2 of level 1 are set to -1 at both ends. These are exactly the level 1 pairs
        // that saveToFile and loadFromFile never touch, so they keep -1 only if loadDefaults has
        // run on this store.
        cfg.writeInt("gain_1_value_1_min", -1);
        cfg.writeInt("gain_1_value_1_max", -1);

        cfg.writeInt("gain_1_value_2_min", -1);
        cfg.writeInt("gain_1_value_2_max", -1);

        // From here the level 1 ranges are contiguous. Each min is the previous max plus one:
        // 33–40, 41–50, 51–60, 61–70, 71–81, 82–92. A new range must keep that chain unless the
        // code reading these keys allows gaps or overlap.
        cfg.writeInt("gain_1_value_3_min", 33);
        cfg.writeInt("gain_1_value_3_max", 40);

        cfg.writeInt("gain_1_value_4_min", 41);
        cfg.writeInt("gain_1_value_4_max", 50);

        cfg.writeInt("gain_1_value_5_min", 51);
        cfg.writeInt("gain_1_value_5_max", 60);

        cfg.writeInt("gain_1_value_6_min", 61);
        cfg.writeInt("gain_1_value_6_max", 70);

        cfg.writeInt("gain_1_value_7_min", 71);
        cfg.writeInt("gain_1_value_7_max", 81);

        cfg.writeInt("gain_1_value_8_min", 82);
        cfg.writeInt("gain_1_value_8_max", 92);

        // The last level 1 pair collapses to the single value 93, since min equals max.
        cfg.writeInt("gain_1_value_9_min", 93);
        cfg.writeInt("gain_1_value_9_max", 93);

        //  значения уровня 2

        cfg.writeInt("gain_2_threshold_1", 3);
        // Level 2 thresholds follow the same rule against limit 2 (32). For example, n=3 gives 9.6
        // → 10 and n=9 gives 28.8 → 29.
        cfg.writeInt("gain_2_threshold_2", 6);
        cfg.writeInt("gain_2_threshold_3", 10);
        cfg.writeInt("gain_2_threshold_4", 13);
        cfg.writeInt("gain_2_threshold_5", 16);
        cfg.writeInt("gain_2_threshold_6", 19);
        cfg.writeInt("gain_2_threshold_7", 22);
        cfg.writeInt("gain_2_threshold_8", 26);
        cfg.writeInt("gain_2_threshold_9", 29);


        cfg.writeInt("gain_2_value_1_min", -1);
        cfg.writeInt("gain_2_value_1_max", -1);

        cfg.writeInt("gain_2_value_2_min", -1);
        cfg.writeInt("gain_2_value_2_max", -1);

        // Level 2 ranges are also contiguous: 17–18, 19–20, 21–22, 23–25, 26–28, 29–32. The top
        // value of 32 equals limit 2.
        cfg.writeInt("gain_2_value_3_min", 17);
        cfg.writeInt("gain_2_value_3_max", 18);

        cfg.writeInt("gain_2_value_4_min", 19);
        cfg.writeInt("gain_2_value_4_max", 20);

        cfg.writeInt("gain_2_value_5_min", 21);
        cfg.writeInt("gain_2_value_5_max", 22);

        cfg.writeInt("gain_2_value_6_min", 23);
        cfg.writeInt("gain_2_value_6_max", 25);

        cfg.writeInt("gain_2_value_7_min", 26);
        cfg.writeInt("gain_2_value_7_max", 28);

        cfg.writeInt("gain_2_value_8_min", 29);
        cfg.writeInt("gain_2_value_8_max", 32);

        // Unlike level 1, level 2 also sets pair 9 to -1. The persisted set for this level is
        // therefore pairs 3–8 only.
        cfg.writeInt("gain_2_value_9_min", -1);
        cfg.writeInt("gain_2_value_9_max", -1);

        // значения уровня 3

        cfg.writeInt("gain_3_threshold_1", 1);
        // Level 3 thresholds track limit 3 (16) times n/10. For example, n=5 gives 8 and n=9 gives
        // 14.4 → 14. The first one is written as 1, while 16 × 0.1 is 1.6.
        cfg.writeInt("gain_3_threshold_2", 3);
        cfg.writeInt("gain_3_threshold_3", 5);
        cfg.writeInt("gain_3_threshold_4", 6);
        cfg.writeInt("gain_3_threshold_5", 8);
        cfg.writeInt("gain_3_threshold_6", 10);
        cfg.writeInt("gain_3_threshold_7", 11);
        cfg.writeInt("gain_3_threshold_8", 13);
        cfg.writeInt("gain_3_threshold_9", 14);


        // Level 3 is the only level whose ranges start at pair 1 and at 0. They run contiguously:
        // 0–3, 4–6, 7–9, 10–11, 12–13, 14–15.
        cfg.writeInt("gain_3_value_1_min", 0);
        cfg.writeInt("gain_3_value_1_max", 3);

        cfg.writeInt("gain_3_value_2_min", 4);
        cfg.writeInt("gain_3_value_2_max", 6);

        cfg.writeInt("gain_3_value_3_min", 7);
        cfg.writeInt("gain_3_value_3_max", 9);

        cfg.writeInt("gain_3_value_4_min", 10);
        cfg.writeInt("gain_3_value_4_max", 11);

        cfg.writeInt("gain_3_value_5_min", 12);
        cfg.writeInt("gain_3_value_5_max", 13);

        cfg.writeInt("gain_3_value_6_min", 14);
        cfg.writeInt("gain_3_value_6_max", 15);

        // The last used level 3 pair is the single value 16, which equals limit 3.
        cfg.writeInt("gain_3_value_7_min", 16);
        cfg.writeInt("gain_3_value_7_max", 16);



        // Pairs 8 and 9 of level 3 are set to -1 and are left out of the file by both saveToFile
        // and loadFromFile.
        cfg.writeInt("gain_3_value_8_min", -1);
        cfg.writeInt("gain_3_value_8_max", -1);

        cfg.writeInt("gain_3_value_9_min", -1);
        cfg.writeInt("gain_3_value_9_max", -1);



    }


    // Сохранение шкалы усиления в файл
    public static boolean saveToFile(GainSettings settings, Context context) {
        // Logs at error level under the tag shared with loadFromFile on every call, so saves and
        // loads can be followed in one log filter.
        Log.e("Esfer0", "saveInFile");
        // Builds a fresh Properties on each call, so the file content is fully determined by what
        // settings returns right now.
        Properties properties = new Properties();
        // Each value is turned into decimal text with String.valueOf. loadFromFile turns it back
        // with Integer.parseInt, and negative values such as -1 survive that round trip.
        properties.setProperty("gain_limit_1", String.valueOf(settings.readInt("gain_limit_1")));
        properties.setProperty("gain_limit_2", String.valueOf(settings.readInt("gain_limit_2")));
        properties.setProperty("gain_limit_3", String.valueOf(settings.readInt("gain_limit_3")));

        properties.setProperty("gain_1_threshold_1", String.valueOf(settings.readInt("gain_1_threshold_1")));
        properties.setProperty("gain_1_threshold_2", String.valueOf(settings.readInt("gain_1_threshold_2")));
        properties.setProperty("gain_1_threshold_3", String.valueOf(settings.readInt("gain_1_threshold_3")));
        properties.setProperty("gain_1_threshold_4", String.valueOf(settings.readInt("gain_1_threshold_4")));
        properties.setProperty("gain_1_threshold_5", String.valueOf(settings.readInt("gain_1_threshold_5")));
        properties.setProperty("gain_1_threshold_6", String.valueOf(settings.readInt("gain_1_threshold_6")));
        properties.setProperty("gain_1_threshold_7", String.valueOf(settings.readInt("gain_1_threshold_7")));
        properties.setProperty("gain_1_threshold_8", String.valueOf(settings.readInt("gain_1_threshold_8")));
        properties.setProperty("gain_1_threshold_9", String.valueOf(settings.readInt("gain_1_threshold_9")));

        // Level 1 pairs start at 3 here. Pairs 1 and 2 are not written, which is why loadFromFile
        // does not read them either.
        properties.setProperty("gain_1_value_3_min", String.valueOf(settings.readInt("gain_1_value_3_min")));
        properties.setProperty("gain_1_value_3_max", String.valueOf(settings.readInt("gain_1_value_3_max")));
        properties.setProperty("gain_1_value_4_min", String.valueOf(settings.readInt("gain_1_value_4_min")));
        properties.setProperty("gain_1_value_4_max", String.valueOf(settings.readInt("gain_1_value_4_max")));
        properties.setProperty("gain_1_value_5_min", String.valueOf(settings.readInt("gain_1_value_5_min")));
        properties.setProperty("gain_1_value_5_max", String.valueOf(settings.readInt("gain_1_value_5_max")));
        properties.setProperty("gain_1_value_6_min", String.valueOf(settings.readInt("gain_1_value_6_min")));
        properties.setProperty("gain_1_value_6_max", String.valueOf(settings.readInt("gain_1_value_6_max")));
        properties.setProperty("gain_1_value_7_min", String.valueOf(settings.readInt("gain_1_value_7_min")));
        properties.setProperty("gain_1_value_7_max", String.valueOf(settings.readInt("gain_1_value_7_max")));
        properties.setProperty("gain_1_value_8_min", String.valueOf(settings.readInt("gain_1_value_8_min")));
        properties.setProperty("gain_1_value_8_max", String.valueOf(settings.readInt("gain_1_value_8_max")));
        properties.setProperty("gain_1_value_9_min", String.valueOf(settings.readInt("gain_1_value_9_min")));
        properties.setProperty("gain_1_value_9_max", String.valueOf(settings.readInt("gain_1_value_9_max")));




        properties.setProperty("gain_2_threshold_1", String.valueOf(settings.readInt("gain_2_threshold_1")));
        properties.setProperty("gain_2_threshold_2", String.valueOf(settings.readInt("gain_2_threshold_2")));
        properties.setProperty("gain_2_threshold_3", String.valueOf(settings.readInt("gain_2_threshold_3")));
        properties.setProperty("gain_2_threshold_4", String.valueOf(settings.readInt("gain_2_threshold_4")));
        properties.setProperty("gain_2_threshold_5", String.valueOf(settings.readInt("gain_2_threshold_5")));
        properties.setProperty("gain_2_threshold_6", String.valueOf(settings.readInt("gain_2_threshold_6")));
        properties.setProperty("gain_2_threshold_7", String.valueOf(settings.readInt("gain_2_threshold_7")));
        properties.setProperty("gain_2_threshold_8", String.valueOf(settings.readInt("gain_2_threshold_8")));
        properties.setProperty("gain_2_threshold_9", String.valueOf(settings.readInt("gain_2_threshold_9")));

        // Level 2 writes pairs 3–8 only. Any key added to or removed from this list has to change
        // in loadFromFile as well, or loading will fail on the missing key.
        properties.setProperty("gain_2_value_3_min", String.valueOf(settings.readInt("gain_2_value_3_min")));
        properties.setProperty("gain_2_value_3_max", String.valueOf(settings.readInt("gain_2_value_3_max")));
        properties.setProperty("gain_2_value_4_min", String.valueOf(settings.readInt("gain_2_value_4_min")));
        properties.setProperty("gain_2_value_4_max", String.valueOf(settings.readInt("gain_2_value_4_max")));
        properties.setProperty("gain_2_value_5_min", String.valueOf(settings.readInt("gain_2_value_5_min")));
        properties.setProperty("gain_2_value_5_max", String.valueOf(settings.readInt("gain_2_value_5_max")));
        properties.setProperty("gain_2_value_6_min", String.valueOf(settings.readInt("gain_2_value_6_min")));
        properties.setProperty("gain_2_value_6_max", String.valueOf(settings.readInt("gain_2_value_6_max")));
        properties.setProperty("gain_2_value_7_min", String.valueOf(settings.readInt("gain_2_value_7_min")));
        properties.setProperty("gain_2_value_7_max", String.valueOf(settings.readInt("gain_2_value_7_max")));
        properties.setProperty("gain_2_value_8_min", String.valueOf(settings.readInt("gain_2_value_8_min")));
        properties.setProperty("gain_2_value_8_max", String.valueOf(settings.readInt("gain_2_value_8_max")));




        properties.setProperty("gain_3_threshold_1", String.valueOf(settings.readInt("gain_3_threshold_1")));
        properties.setProperty("gain_3_threshold_2", String.valueOf(settings.readInt("gain_3_threshold_2")));
        properties.setProperty("gain_3_threshold_3", String.valueOf(settings.readInt("gain_3_threshold_3")));
        properties.setProperty("gain_3_threshold_4", String.valueOf(settings.readInt("gain_3_threshold_4")));
        properties.setProperty("gain_3_threshold_5", String.valueOf(settings.readInt("gain_3_threshold_5")));
        properties.setProperty("gain_3_threshold_6", String.valueOf(settings.readInt("gain_3_threshold_6")));
        properties.setProperty("gain_3_threshold_7", String.valueOf(settings.readInt("gain_3_threshold_7")));
        properties.setProperty("gain_3_threshold_8", String.valueOf(settings.readInt("gain_3_threshold_8")));
        properties.setProperty("gain_3_threshold_9", String.valueOf(settings.readInt("gain_3_threshold_9")));

        // Level 3 writes pairs 1–7, which is the same range that loadFromFile reads back.
        properties.setProperty("gain_3_value_1_min", String.valueOf(settings.readInt("gain_3_value_1_min")));
        properties.setProperty("gain_3_value_1_max", String.valueOf(settings.readInt("gain_3_value_1_max")));
        properties.setProperty("gain_3_value_2_min", String.valueOf(settings.readInt("gain_3_value_2_min")));
        properties.setProperty("gain_3_value_2_max", String.valueOf(settings.readInt("gain_3_value_2_max")));
        properties.setProperty("gain_3_value_3_min", String.valueOf(settings.readInt("gain_3_value_3_min")));
        properties.setProperty("gain_3_value_3_max", String.valueOf(settings.readInt("gain_3_value_3_max")));
        properties.setProperty("gain_3_value_4_min", String.valueOf(settings.readInt("gain_3_value_4_min")));
        properties.setProperty("gain_3_value_4_max", String.valueOf(settings.readInt("gain_3_value_4_max")));
        properties.setProperty("gain_3_value_5_min", String.valueOf(settings.readInt("gain_3_value_5_min")));
        properties.setProperty("gain_3_value_5_max", String.valueOf(settings.readInt("gain_3_value_5_max")));
        properties.setProperty("gain_3_value_6_min", String.valueOf(settings.readInt("gain_3_value_6_min")));
        properties.setProperty("gain_3_value_6_max", String.valueOf(settings.readInt("gain_3_value_6_max")));
        properties.setProperty("gain_3_value_7_min", String.valueOf(settings.readInt("gain_3_value_7_min")));
        properties.setProperty("gain_3_value_7_max", String.valueOf(settings.readInt("gain_3_value_7_max")));

        // The success flag comes entirely from ResultStorage.saveParams. This method adds no
        // checks of its own.
        return ResultStorage.saveParams(properties, context);
    }

    // Чтение шкалы усиления из файла
    static public boolean loadFromFile(GainSettings settings, Context context) {
        // Stays true unless a stored value fails to parse. The branch that writes defaults also
        // returns true.
        boolean result = true;
        Log.e("Esfer0", "read in file");
        // Returns null when there is nothing to load, and that case goes through the defaults
        // branch below.
        Properties properties = ResultStorage.loadParams(context);
        // With no stored properties, the defaults are written into settings first. saveToFile then
        // reads them back through readInt, so this order is what puts the defaults into the new
        // file.
        if (properties == null)
        {
            //Пытаюсь создать файл
            loadDefaults(settings);
            // The boolean from saveToFile is not checked, so a failed save still leaves settings
            // filled with defaults and the method returning true.
            saveToFile(settings, context);
        } else {
            // One try block covers every key, so the first failure ends the loop of reads.
            try {

                // getProperty returns null for a key that is absent from the file, and
                // Integer.parseInt(null) throws NumberFormatException. The same exception comes
                // from non-numeric text or a value outside the int range. Any of these goes to the
                // catch below.
                settings.writeInt("gain_limit_1", Integer.parseInt(properties.getProperty("gain_limit_1")));
                settings.writeInt("gain_limit_2", Integer.parseInt(properties.getProperty("gain_limit_2")));
                settings.writeInt("gain_limit_3", Integer.parseInt(properties.getProperty("gain_limit_3")));

                settings.writeInt("gain_1_threshold_1", Integer.parseInt(properties.getProperty("gain_1_threshold_1")));
                settings.writeInt("gain_1_threshold_2", Integer.parseInt(properties.getProperty("gain_1_threshold_2")));
                settings.writeInt("gain_1_threshold_3", Integer.parseInt(properties.getProperty("gain_1_threshold_3")));
                settings.writeInt("gain_1_threshold_4", Integer.parseInt(properties.getProperty("gain_1_threshold_4")));
                settings.writeInt("gain_1_threshold_5", Integer.parseInt(properties.getProperty("gain_1_threshold_5")));
                settings.writeInt("gain_1_threshold_6", Integer.parseInt(properties.getProperty("gain_1_threshold_6")));
                settings.writeInt("gain_1_threshold_7", Integer.parseInt(properties.getProperty("gain_1_threshold_7")));
                settings.writeInt("gain_1_threshold_8", Integer.parseInt(properties.getProperty("gain_1_threshold_8")));
                settings.writeInt("gain_1_threshold_9", Integer.parseInt(properties.getProperty("gain_1_threshold_9")));

                // Reads exactly the level 1 keys that saveToFile writes, pairs 3–9. Pairs 1 and 2
                // in settings are left as they were before this call.
                settings.writeInt("gain_1_value_3_min", Integer.parseInt(properties.getProperty("gain_1_value_3_min")));
                settings.writeInt("gain_1_value_3_max", Integer.parseInt(properties.getProperty("gain_1_value_3_max")));
                settings.writeInt("gain_1_value_4_min", Integer.parseInt(properties.getProperty("gain_1_value_4_min")));
                settings.writeInt("gain_1_value_4_max", Integer.parseInt(properties.getProperty("gain_1_value_4_max")));
                settings.writeInt("gain_1_value_5_min", Integer.parseInt(properties.getProperty("gain_1_value_5_min")));
                settings.writeInt("gain_1_value_5_max", Integer.parseInt(properties.getProperty("gain_1_value_5_max")));
                settings.writeInt("gain_1_value_6_min", Integer.parseInt(properties.getProperty("gain_1_value_6_min")));
                settings.writeInt("gain_1_value_6_max", Integer.parseInt(properties.getProperty("gain_1_value_6_max")));
                settings.writeInt("gain_1_value_7_min", Integer.parseInt(properties.getProperty("gain_1_value_7_min")));
                settings.writeInt("gain_1_value_7_max", Integer.parseInt(properties.getProperty("gain_1_value_7_max")));
                settings.writeInt("gain_1_value_8_min", Integer.parseInt(properties.getProperty("gain_1_value_8_min")));
                settings.writeInt("gain_1_value_8_max", Integer.parseInt(properties.getProperty("gain_1_value_8_max")));
                settings.writeInt("gain_1_value_9_min", Integer.parseInt(properties.getProperty("gain_1_value_9_min")));
                settings.writeInt("gain_1_value_9_max", Integer.parseInt(properties.getProperty("gain_1_value_9_max")));




                settings.writeInt("gain_2_threshold_1", Integer.parseInt(properties.getProperty("gain_2_threshold_1")));
                settings.writeInt("gain_2_threshold_2", Integer.parseInt(properties.getProperty("gain_2_threshold_2")));
                settings.writeInt("gain_2_threshold_3", Integer.parseInt(properties.getProperty("gain_2_threshold_3")));
                settings.writeInt("gain_2_threshold_4", Integer.parseInt(properties.getProperty("gain_2_threshold_4")));
                settings.writeInt("gain_2_threshold_5", Integer.parseInt(properties.getProperty("gain_2_threshold_5")));
                settings.writeInt("gain_2_threshold_6", Integer.parseInt(properties.getProperty("gain_2_threshold_6")));
                settings.writeInt("gain_2_threshold_7", Integer.parseInt(properties.getProperty("gain_2_threshold_7")));
                settings.writeInt("gain_2_threshold_8", Integer.parseInt(properties.getProperty("gain_2_threshold_8")));
                settings.writeInt("gain_2_threshold_9", Integer.parseInt(properties.getProperty("gain_2_threshold_9")));

                // Level 2 reads pairs 3–8. Pair 9 is neither read nor written, so it keeps
                // whatever settings already held.
                settings.writeInt("gain_2_value_3_min", Integer.parseInt(properties.getProperty("gain_2_value_3_min")));
                settings.writeInt("gain_2_value_3_max", Integer.parseInt(properties.getProperty("gain_2_value_3_max")));
                settings.writeInt("gain_2_value_4_min", Integer.parseInt(properties.getProperty("gain_2_value_4_min")));
                settings.writeInt("gain_2_value_4_max", Integer.parseInt(properties.getProperty("gain_2_value_4_max")));
                settings.writeInt("gain_2_value_5_min", Integer.parseInt(properties.getProperty("gain_2_value_5_min")));
                settings.writeInt("gain_2_value_5_max", Integer.parseInt(properties.getProperty("gain_2_value_5_max")));
                settings.writeInt("gain_2_value_6_min", Integer.parseInt(properties.getProperty("gain_2_value_6_min")));
                settings.writeInt("gain_2_value_6_max", Integer.parseInt(properties.getProperty("gain_2_value_6_max")));
                settings.writeInt("gain_2_value_7_min", Integer.parseInt(properties.getProperty("gain_2_value_7_min")));
                settings.writeInt("gain_2_value_7_max", Integer.parseInt(properties.getProperty("gain_2_value_7_max")));
                settings.writeInt("gain_2_value_8_min", Integer.parseInt(properties.getProperty("gain_2_value_8_min")));
                settings.writeInt("gain_2_value_8_max", Integer.parseInt(properties.getProperty("gain_2_value_8_max")));




                settings.writeInt("gain_3_threshold_1", Integer.parseInt(properties.getProperty("gain_3_threshold_1")));
                settings.writeInt("gain_3_threshold_2", Integer.parseInt(properties.getProperty("gain_3_threshold_2")));
                settings.writeInt("gain_3_threshold_3", Integer.parseInt(properties.getProperty("gain_3_threshold_3")));
                settings.writeInt("gain_3_threshold_4", Integer.parseInt(properties.getProperty("gain_3_threshold_4")));
                settings.writeInt("gain_3_threshold_5", Integer.parseInt(properties.getProperty("gain_3_threshold_5")));
                settings.writeInt("gain_3_threshold_6", Integer.parseInt(properties.getProperty("gain_3_threshold_6")));
                settings.writeInt("gain_3_threshold_7", Integer.parseInt(properties.getProperty("gain_3_threshold_7")));
                settings.writeInt("gain_3_threshold_8", Integer.parseInt(properties.getProperty("gain_3_threshold_8")));
                settings.writeInt("gain_3_threshold_9", Integer.parseInt(properties.getProperty("gain_3_threshold_9")));

                // Level 3 reads pairs 1–7 and never touches pairs 8 and 9.
                settings.writeInt("gain_3_value_1_min", Integer.parseInt(properties.getProperty("gain_3_value_1_min")));
                settings.writeInt("gain_3_value_1_max", Integer.parseInt(properties.getProperty("gain_3_value_1_max")));
                settings.writeInt("gain_3_value_2_min", Integer.parseInt(properties.getProperty("gain_3_value_2_min")));
                settings.writeInt("gain_3_value_2_max", Integer.parseInt(properties.getProperty("gain_3_value_2_max")));
                settings.writeInt("gain_3_value_3_min", Integer.parseInt(properties.getProperty("gain_3_value_3_min")));
                settings.writeInt("gain_3_value_3_max", Integer.parseInt(properties.getProperty("gain_3_value_3_max")));
                settings.writeInt("gain_3_value_4_min", Integer.parseInt(properties.getProperty("gain_3_value_4_min")));
                settings.writeInt("gain_3_value_4_max", Integer.parseInt(properties.getProperty("gain_3_value_4_max")));
                settings.writeInt("gain_3_value_5_min", Integer.parseInt(properties.getProperty("gain_3_value_5_min")));
                settings.writeInt("gain_3_value_5_max", Integer.parseInt(properties.getProperty("gain_3_value_5_max")));
                settings.writeInt("gain_3_value_6_min", Integer.parseInt(properties.getProperty("gain_3_value_6_min")));
                settings.writeInt("gain_3_value_6_max", Integer.parseInt(properties.getProperty("gain_3_value_6_max")));
                settings.writeInt("gain_3_value_7_min", Integer.parseInt(properties.getProperty("gain_3_value_7_min")));
                settings.writeInt("gain_3_value_7_max", Integer.parseInt(properties.getProperty("gain_3_value_7_max")));

            } catch (Exception ex) {
                // Keys parsed before the failing one have already been written to settings and are
                // not rolled back. A false result can therefore leave settings holding a mix of
                // file values and earlier values. Defaults are not reapplied in this case.
                Log.e("Esfer0", "Ошибка чтения.");
                result = false;
            }
        }


        // True after a full parse or after the defaults branch. False only when the catch ran.
        return result;
    }
}
