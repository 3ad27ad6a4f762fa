package com.sx.sxtrainer.logging;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Содержит методы, общие для любого лог сообщения
 */
abstract class LogEntry
{
    /**
     * A fresh formatter is built on each call because SimpleDateFormat is not thread-safe.
     */
    @SuppressLint ("SimpleDateFormat")
    private static String timestamp ()
    {
        return new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss.SSS").format (new Date ());
    }

    public String message;
    private String prefix, fileName;

    /**
     * The setters return this so they can be chained.
     */
    LogEntry setFileName (String filename)
    {
        this.fileName = filename;
        return this;
    }

    String getFileName ()
    {
        return fileName;
    }


    /**
     * Задает часть будущей строки, стоящую перед временем события
     *
     * @param prefix часть строки до времени события
     */
    LogEntry setPrefix (String prefix)
    {
        this.prefix = prefix;
        return this;
    }

    /**
     * Задает имя переменной или сообщение, которое будет записано в файл
     *
     * @param message имя переменной/сообщение
     */
    LogEntry setMessage (String message)
    {
        this.message = message;
        return this;
    }

    String getHeader ()
    {
        // A null prefix prints as "null". For example, the prefix "FW" gives "FW  dd.MM.yyyy
        // HH:mm:ss.SSS: ".
        return prefix + "  " + timestamp () + ": " ;
    }

    String lineSeparator ()
    {
        return "\n";
    }

    @Override
    public abstract String toString ();
}
