/*
 * Sends log messages to logcat and, while the stored setting enabled_file_request is nonzero,
 * appends them as timestamped lines to per-day text files under SX-TrainerFiles/Log on external
 * storage. log checks that setting on every call and passes a TextLogEntry to writeEntry, which
 * finds the directory and file and appends under the class lock.
 */
package com.sx.sxtrainer.logging;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.view.application.SXApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
    /**
     * Fixed once when the class loads, so a process running past midnight keeps writing to the
     * earlier day's file.
     */
    private static final String dateStamp = formatDate ();
    private static boolean logcatEnabled = true, fileLoggingEnabled = true;


    /** Возвращает путь к директории с логами */
    private static File getLogDirectory ()
    {
        File dir = new File (Environment.getExternalStorageDirectory (), "SX-TrainerFiles/Log");
        // Returns null when the directory is missing and cannot be created; writeEntry checks for
        // that instead of relying on an exception.
        if (!dir.exists () && !dir.mkdirs ())
        {
            dir = null;
        }
        return dir;
    }


    private static String formatMessage (String message, String tag)
    {
        // Only logcat gets the tag: tag "BLE" and message "ok" give "[BLE]: ok", while a null tag
        // leaves the message as it is.
        if (tag != null)
        {
            message = "[" + tag + "]: " + message;
        }

        return message;
    }

    //Функция логгирования для обновления ПО
    public static void logFirmwareUpdate (String prefix, String message, String tag)
    {
        log (prefix, message, "log_update_fw", tag);
    }


    public static void log (String prefix, String message, String fileName, String tag)
    {
        AppSettings settings = new AppSettings (SXApplication.getInstance ());
        // The default for this key is 0, so file output stays off until a nonzero value has been
        // stored.
        int enableLoggingFile = settings.readInt ("enabled_file_request");
        if (enableLoggingFile != 0)
        {
            Logger.writeEntry (new TextLogEntry ().setMessage (message).setPrefix (prefix).setFileName (fileName));
        }

        if (logcatEnabled)
        {
            Log.i ("Esfer0", formatMessage (message, tag));
        }
    }


    /**
     * Synchronized so concurrent callers append whole entries one after another; returns true only
     * once the entry has been flushed to the file.
     */
    private static synchronized boolean writeEntry (LogEntry logEntry)
    {
        boolean success = false;
        try
        {
            File logDirectory = getLogDirectory ();
            if (logDirectory == null)
            {
                Log.e ("Esfer0", "[Logger]: Не удалось получить путь к директории с файлами проэкта!");
            }
            else
            {
                String fileName = Logger.resolveFileName (logDirectory.toString (), logEntry.getFileName ());
                File file = new File(fileName);

                if (!file.exists () && !file.createNewFile ())
                {
                    Log.e ("Esfer0", "[Logger]: Не удалось создать файл !");
                }
                else
                {
                    try (FileWriter fileWriter = new FileWriter (file, true))
                    {
                        fileWriter.append (logEntry.toString ());
                        fileWriter.flush ();
                    }
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            // Any I/O or security failure ends here, so logging never throws to the caller.
            Log.e ("Esfer0", "[Logger]: Не удалось записать! ", e);
        }

        return success;
    }


    @SuppressLint ("SimpleDateFormat")
    private static String formatDate ()
    {
        return new SimpleDateFormat ("dd.MM.yyyy").format (new Date ());
    }


    private static String resolveFileName (String logDirPath, String fileName)
    {
        // A null file name falls back to the firmware-update log, the same file logFirmwareUpdate
        // writes to.
        return fileName == null ?
                   buildFilePath (logDirPath, "log_update_fw") :
                   buildFilePath (logDirPath, fileName);
    }


    private static String buildFilePath (String dir, String filename)
    {
        // For example, name log_update_fw and a date stamp in dd.MM.yyyy form give
        // <logDir>/log_update_fw (dd.MM.yyyy).txt.
        return dir + "/" + filename + " (" + dateStamp + ").txt";
    }
}
